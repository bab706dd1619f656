/*
 * Declares an empty public class with no fields or methods.
 */
package com.google.firebase.sessions;

public class i_2 {}
