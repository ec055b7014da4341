/*
 * Exposes the package's C2D_MESSAGE permission name as a nested string constant.
 */
package fifty.shades;

public final class Manifest
{
    public final static class permission
    {
        public static final String C2D_MESSAGE = "fifty.shades.permission.C2D_MESSAGE";
    }
}
