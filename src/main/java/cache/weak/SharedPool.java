/*
 * Holds one shared ServiceFactory, built with argument 11, in a static field.
 */
package cache.weak;

import app.media4.ServiceFactory;

public abstract class SharedPool {


    public static final ServiceFactory pool = new ServiceFactory(11);

}
