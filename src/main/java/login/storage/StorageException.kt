package login.storage

/**
 * Wrapper exception for storage issues (handed to the error logger).
 */
internal class StorageException(message : String, cause : Throwable? = null) : java.lang.Exception(message, cause)
