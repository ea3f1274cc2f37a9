/*
 * Pairs a codigo with its explicacion text; both fields are required, non-null strings.
 */
package com.weltaza.medisupply.mobile.data.models

data class MotivoDto(val codigo: String, val explicacion: String)
