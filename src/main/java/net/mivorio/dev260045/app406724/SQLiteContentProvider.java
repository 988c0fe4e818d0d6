/*
 * Abstract content provider base holding a single per-thread Boolean flag.
 */
package net.mivorio.dev260045.app406724;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();
}
