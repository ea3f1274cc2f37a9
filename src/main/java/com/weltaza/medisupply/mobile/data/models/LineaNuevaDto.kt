/*
 * Holds two required Int values with value equality, so equal pairs compare and hash alike.
 */
package com.weltaza.medisupply.mobile.data.models

data class LineaNuevaDto(val productoId: Int, val cantidad: Int)
