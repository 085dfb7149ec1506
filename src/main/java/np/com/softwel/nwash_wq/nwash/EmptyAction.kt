/*
 * A singleton no-argument function that does nothing when invoked, for use wherever a () -> Unit
 * callback is required.
 */
package np.com.softwel.nwash_wq.nwash

object EmptyAction : () -> Unit
{
	override operator fun invoke() {}
}
