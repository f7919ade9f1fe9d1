/*
 * Stand-in for the support library's SwipeRefreshLayout listener, under the name the app's code
 * uses. Not the real library: see README.md, "stubs/".
 */
package android.support.v4.widget;

/** Called when a pull down asks for a refresh. */
public interface ap
{
    void a();
}
