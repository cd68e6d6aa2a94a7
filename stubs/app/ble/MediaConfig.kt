// Stand-in for a class of RxAndroidBle's dependency graph (bundled by flutter_reactive_ble, which no registry serves), under the name the merged app.internal.MultiHolder gives it; its real name is not known.
package app.ble

/** Settings of one connection's GATT operations. */
class MediaConfig
