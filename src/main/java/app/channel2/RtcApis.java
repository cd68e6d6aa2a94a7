/*
 * Publishes RtcHostApi.INSTANCE as an implicitly public static final interface constant.
 */
package app.channel2;

public interface RtcApis {

    RtcHostApi defaultApi = RtcHostApi.INSTANCE;

}
