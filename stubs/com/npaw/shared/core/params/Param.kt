// Stand-in for the analytics library's Param annotation: the key under which a value is reported.
package com.npaw.shared.core.params

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class Param(val key: String, val priority: Int)
