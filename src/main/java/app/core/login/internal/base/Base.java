/*
 * Declares an empty public class that has no declared members.
 */
package app.core.login.internal.base;

public class Base {}
