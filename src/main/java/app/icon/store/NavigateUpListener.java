/*
 * Adapts a Kotlin no-argument function to the app bar's navigate-up callback; onNavigateUp returns
 * the function's result, which must be a non-null Boolean.
 */
package app.icon.store;

import androidx.navigation.ui.AppBarConfiguration;

import kotlin.jvm.functions.Function0;

public final class NavigateUpListener implements AppBarConfiguration.OnNavigateUpListener {

    public final Function0 supplier;

    @Override
    public final boolean onNavigateUp() {
        return ((Boolean) this.supplier.invoke()).booleanValue();
    }

    public NavigateUpListener(Function0 supplier) {
        this.supplier = supplier;
    }
}
