/*
 * Declares an empty final class with no fields or methods.
 */
package org.obdevik.deco.android.model;

public final class ControlSettings {

}
