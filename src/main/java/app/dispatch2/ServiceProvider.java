/*
 * Builds a value on each get(), chosen by kind and made from the wrapped Provider's output: a
 * ThreadedTaskFactory, a watch-device flag, a permission list, or, for any other kind, a
 * ProviderTask.
 */
package app.dispatch2;

import android.content.Context;
import android.os.Build;

import providers.Provider2;
import requests.RequestContext;
import javax.inject.Provider;
import tasks.Executor2;
import work.ProviderTask;

final public class ServiceProvider implements Provider2 {

	public final Provider provider;
	public final int kind;

	public ServiceProvider(Provider provider, int kind) {
		this.kind = kind;
		this.provider = provider;
	}

	// OVERRIDES
	@Override
	public final Object get() {
		switch(this.kind) {
			case 0: {
				Executor2 executor = (Executor2) this.provider.get();
				return new ThreadedTaskFactory(executor);
			}
			case 1: {
                Context context = (Context) this.provider.get();
                final int SYSTEM_FEATURE_MIN_VERSION = 20;
                final String SYSTEM_FEATURE_NAME = "android.hardware.type.watch";
                // True only on API 20 or later when the package manager reports the watch feature.
                return Build.VERSION.SDK_INT >= SYSTEM_FEATURE_MIN_VERSION
                        && context.getPackageManager().hasSystemFeature(SYSTEM_FEATURE_NAME);

            }
			case 2: {
                int version = Build.VERSION.SDK_INT;
                int BLUETOOTH_CONNECT_MIN_VERSION = 31;
                // Uses the lower of the device SDK and the provided int: SDK 33 with 30 gives 30,
                // which is below 31, so the result is an empty array.
                return Math.min(version, ((int)this.provider.get())) < BLUETOOTH_CONNECT_MIN_VERSION ? new String[0][] : new String[][]{{"android.permission.BLUETOOTH_CONNECT"}};
                }
		}
		return new ProviderTask((RequestContext) this.provider.get());
	}


}
