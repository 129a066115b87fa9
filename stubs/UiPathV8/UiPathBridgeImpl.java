package UiPathV8;

/**
 * Stand-in for the host's version-specific implementation, packaged as bridges/UiPathV8.jar.
 * It only reports that it was created and from which jar.
 */
public class UiPathBridgeImpl {
    public UiPathBridgeImpl() {
        System.err.println("UiPathV8.UiPathBridgeImpl stand-in created from: "
                + UiPathBridgeImpl.class.getProtectionDomain().getCodeSource().getLocation());
    }
}
