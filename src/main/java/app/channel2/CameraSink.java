/*
 * Interface exposing the RtcHostApi2 singleton as its implicitly static constant host.
 */
package app.channel2;

public interface CameraSink {

    RtcHostApi2 host = RtcHostApi2.INSTANCE;

}
