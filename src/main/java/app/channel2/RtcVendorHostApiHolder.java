/*
 * Interface exposing the shared RtcVendorHostApiSetup singleton as an implicitly static constant.
 */
package app.channel2;

public interface RtcVendorHostApiHolder {

    RtcVendorHostApiSetup instance = RtcVendorHostApiSetup.INSTANCE;

}
