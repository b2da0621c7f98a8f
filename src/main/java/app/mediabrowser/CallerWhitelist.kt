/*
 * Checks media browser callers against a package list read once from an XML resource at
 * construction. isAllowed also asks the package manager which packages the calling uid holds, so a
 * listed name only passes when that uid owns it.
 */
package app.mediabrowser

import android.content.Context
import androidx.annotation.XmlRes
import org.xmlpull.v1.XmlPullParser

/**
 * The media browser callers that the XML resource lists, one `<caller package="…"/>` each.
 */
class CallerWhitelist(context: Context, @XmlRes xmlRes: Int) {

    private val packageManager = context.packageManager
    private val allowedPackages: Set<String> = readPackages(context, xmlRes)

    /**
     * A listed package, asked for by a uid that holds that package.
     */
    fun isAllowed(packageName: String, uid: Int): Boolean =
        packageName in allowedPackages &&
                packageManager.getPackagesForUid(uid)?.contains(packageName) == true

    private fun readPackages(context: Context, xmlRes: Int): Set<String> {
        val parser = context.resources.getXml(xmlRes)
        val packages = mutableSetOf<String>()
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "caller") {
                    // A caller tag without a package attribute is skipped; duplicates collapse in
                    // the set.
                    parser.getAttributeValue(null, "package")?.let(packages::add)
                }
            }
        } finally {
            parser.close()
        }
        return packages
    }
}
