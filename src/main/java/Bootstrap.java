/**
 * Loading this class runs its static block, which creates one instance of the class.
 */
public final class Bootstrap {
    static {
        new Bootstrap();
    }
}
