/*
 * Sends the same signed-in request as FastPostHttpUserAuth, but with the DELETE method.
 */
package unique.packagename.http;

/**
 * Deletes the resource at the address, signed in as the user.
 */
public class FastPostHttpUserAuthDelete extends FastPostHttpUserAuth {

	@Override
	protected String getMethod() {
		return "DELETE";
	}
}
