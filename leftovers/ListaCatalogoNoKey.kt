/*
 * Function object that ignores its argument and always returns null.
 */
package com.weltaza.medisupply.mobile.ui.productos

private object ListaCatalogoNoKey : (Any) -> Any? {
    override fun invoke(any: Any): Any? = null
}
