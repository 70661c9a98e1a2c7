package mellevex.layout;

/**
 * The mode a layout is rendered in; its values are LayoutPart.VIEWING and LayoutPart.EDITING.
 */
public final class OperatingMode {

    OperatingMode() {
    }
}
