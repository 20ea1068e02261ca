/*
 * Creates threads for an executor, giving each the name catalog-check so they can be told apart.
 */
package app.tordavio.ui;

import java.util.concurrent.ThreadFactory;

public final class CatalogThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "catalog-check");
    }
}
