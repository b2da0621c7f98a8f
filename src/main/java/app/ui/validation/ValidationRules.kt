/*
 * Supplies validator predicates: regexPredicate needs the whole input to match, minLengthPredicate
 * is inclusive, and whitespace-only text fails isNotBlankText.
 */
package app.ui.validation

object ValidationRules {

    fun regexPredicate(pattern: Regex): (CharSequence) -> Boolean {
        return { input -> input.matches(pattern) }
    }

    fun minLengthPredicate(minLength: Int): (CharSequence) -> Boolean {
        return { input -> input.length >= minLength }
    }

    fun isNotBlankText(input: CharSequence): Boolean = input.isBlank().not()
}
