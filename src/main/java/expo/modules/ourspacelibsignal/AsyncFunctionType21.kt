/*
 * Returns the reflected KType of non-nullable Int each time it is invoked.
 */
package expo.modules.ourspacelibsignal

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionType21 : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
