/*
 * Produces bundle material sized by opkCount and kyberOneTimeCount.
 */
package expo.modules.ourspacelibsignal

interface BundleEngine {
    fun generateBundleMaterial(opkCount: Int, kyberOneTimeCount: Int): BundleMaterial
}
