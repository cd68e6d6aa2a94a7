/*
 * Gives every implementing type the SystemCallHostApi.instance constant under the name api.
 */
package app.channel2;

public interface ApiHolder {
    SystemCallHostApi api = SystemCallHostApi.instance;
}
