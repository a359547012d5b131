/*
 * Gives this package an AppManager whose behavior is all inherited from its superclass.
 */
package org.obdevik.deco.android;

public final class AppManager extends com.zaltador.android.core.util.AppManager {

}
