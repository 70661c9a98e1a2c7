package mellevex.layout;

/**
 * A part of a layout. Every part but the root belongs to an owner part.
 */
public abstract class LayoutPart {

    public static final OperatingMode VIEWING = new OperatingMode();
    public static final OperatingMode EDITING = new OperatingMode();

    protected LayoutPart m_owner;

    protected LayoutPart(LayoutPart owner) {
        m_owner = owner;
    }

    /**
     * Whether the root layout this part belongs to is of the type; false without an owner.
     */
    public boolean isInType(String type) {
        return m_owner != null && m_owner.isInType(type);
    }
}
