/*
 * A line cap drawn from a bitmap with a reference width. The checks run while the super call's
 * arguments are evaluated, so invalid input is rejected before the base class sees it.
 */
package maps.model;

public final class CustomCap extends Cap {

    public final BitmapDescriptorHolder bitmapDescriptor;

    public final float refWidth;

    public CustomCap(BitmapDescriptorHolder bitmapDescriptor, float refWidth) {
        // Cap type 3; `checkedDescriptor` runs first and passes the descriptor through.
        super(3, checkedDescriptor(bitmapDescriptor, refWidth), refWidth);
        this.bitmapDescriptor = bitmapDescriptor;
        this.refWidth = refWidth;
    }

    private static BitmapDescriptorHolder checkedDescriptor(BitmapDescriptorHolder bitmapDescriptor, float refWidth) {
        com.google.android.gms.common.internal.g0_2.h(bitmapDescriptor, "bitmapDescriptor must not be null");
        // Zero and negative widths throw, so 0 is rejected and 0.5 is accepted.
        if (refWidth <= 0.0F) {
            throw new IllegalArgumentException("refWidth must be positive");
        }
        return bitmapDescriptor;
    }

    @Override
    public final String toString() {
        return "[CustomCap: bitmapDescriptor=" + String.valueOf(this.bitmapDescriptor) + " refWidth=" + this.refWidth + "]";
    }
}
