/*
 * Stand-in backend (stubs/): login with its second factor and forced password change, the menu,
 * logout and client self-registration (AuthApiService and the registration calls of
 * ClientesApiService), plus the TOTP codes (RFC 6238: HMAC-SHA1, 30 s, 6 digits) that the
 * second factor checks and that tests and people type in.
 */
package stubs

import com.weltaza.medisupply.mobile.data.models.ClienteRegistradoDto
import com.weltaza.medisupply.mobile.data.models.LoginAnswerDto
import com.weltaza.medisupply.mobile.data.models.OpcionDto
import com.weltaza.medisupply.mobile.data.models.OpcionesRegistroDto
import com.weltaza.medisupply.mobile.data.models.PantallaDto
import com.weltaza.medisupply.mobile.data.validacion.Validacion
import java.nio.ByteBuffer
import java.time.Instant
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Claves erradas seguidas que bloquean la cuenta. */
const val INTENTOS_ANTES_DEL_BLOQUEO = 5

val rutasDeAutenticacion = listOf(
    Ruta("POST", "auth/login", publica = true) { ingresar() },
    Ruta("POST", "auth/segundo-factor", publica = true) {
        val u = desafio("segundo_factor")
        if (!Totp.valido(u.secreto.orEmpty(), texto("codigo").orEmpty())) falla(403, "codigo_incorrecto")
        estado.desafios.remove(texto("desafio"))
        u.segundoFactor = "activo"
        sesion(u)
    },
    Ruta("POST", "auth/cambiar-clave", publica = true) {
        val u = desafio("cambiar_clave")
        val clave = texto("clave").orEmpty()
        if (!Validacion.claveValida(clave) || clave == u.clave) falla(400, "clave_debil")
        estado.desafios.remove(texto("desafio"))
        u.clave = clave
        u.cambiarClave = false
        siguientePaso(u)
    },
    Ruta("GET", "auth/menu") { estado.menus[yo.rol].orEmpty().map { PantallaDto(it) } },
    Ruta("POST", "auth/cerrar-sesion") { estado.sesiones.remove(token); null },
    Ruta("GET", "clientes/registro/opciones", publica = true) {
        OpcionesRegistroDto(estado.tipos.map { OpcionDto(it.codigo, it.nombre) }, estado.paises.map { OpcionDto(it.codigo, it.nombre) })
    },
    Ruta("POST", "clientes/registro", publica = true) { registrar() },
)

private fun Llamada.ingresar(): LoginAnswerDto {
    val u = estado.usuarios.firstOrNull { it.email.equals(texto("email")?.trim(), ignoreCase = true) }
        ?: falla(403, "credenciales")
    if (u.desactivado) falla(423, "desactivada")
    if (u.fallidos >= INTENTOS_ANTES_DEL_BLOQUEO) falla(423, "bloqueada")
    if (u.clave != texto("password")) {
        u.fallidos++
        falla(403, "credenciales")
    }
    u.fallidos = 0
    return siguientePaso(u)
}

/** Tras la clave: cambiarla si está forzado, luego el segundo factor si lo tiene, luego la sesión. */
private fun Llamada.siguientePaso(u: Usuario) = when {
    u.cambiarClave -> LoginAnswerDto("cambiar_clave", desafio = nuevoDesafio(u, "cambiar_clave"))
    u.segundoFactor == "pendiente" -> LoginAnswerDto(
        "registrar_segundo_factor", desafio = nuevoDesafio(u, "segundo_factor"), secreto = u.secreto,
        otpauth = "otpauth://totp/MediSupply:${u.email}?secret=${u.secreto}&issuer=MediSupply",
    )
    u.segundoFactor == "activo" -> LoginAnswerDto("segundo_factor", desafio = nuevoDesafio(u, "segundo_factor"))
    else -> sesion(u)
}

private fun Llamada.sesion(u: Usuario): LoginAnswerDto {
    val token = UUID.randomUUID().toString()
    estado.sesiones[token] = u.id
    return LoginAnswerDto("sesion", username = u.nombre, token = token)
}

/** Un desafío vale 5 minutos para su paso. */
private fun Llamada.nuevoDesafio(u: Usuario, tipo: String) = UUID.randomUUID().toString()
    .also { estado.desafios[it] = Desafio(u.id, tipo, ahora().plusSeconds(300)) }

private fun Llamada.desafio(tipo: String): Usuario {
    val d = estado.desafios[texto("desafio")]?.takeIf { it.tipo == tipo && it.vence.isAfter(Instant.now()) }
        ?: falla(401, "desafio_vencido")
    return estado.usuarios.first { it.id == d.usuarioId }
}

private fun Llamada.registrar(): ClienteRegistradoDto {
    val nombre = texto("nombre")?.trim().orEmpty()
    val tipo = texto("tipoClienteCodigo")
    val pais = texto("paisCodigo")
    val identificacion = texto("identificacionTributaria")?.trim().orEmpty()
    val responsable = texto("responsable")?.trim().orEmpty()
    val email = texto("email")?.trim().orEmpty()
    val clave = texto("clave").orEmpty()
    if (nombre.length < 2 || responsable.length < 2 || estado.tipos.none { it.codigo == tipo } ||
        estado.paises.none { it.codigo == pais } || !Validacion.emailValido(email) ||
        !Validacion.claveValida(clave)
    ) falla(400, "datos_invalidos")
    // De 6 a 20 letras, dígitos, puntos o guiones, con al menos 6 dígitos.
    if (!Regex("[A-Za-z0-9.-]{6,20}").matches(identificacion) || identificacion.count { it.isDigit() } < 6) {
        falla(400, "identificacion_invalida")
    }
    if (estado.usuarios.any { it.email.equals(email, ignoreCase = true) }) falla(409, "correo_registrado")
    val sinSignos = identificacion.filter { it.isLetterOrDigit() }.uppercase()
    if (estado.clientes.any { it.paisCodigo == pais && it.identificacion.filter { c -> c.isLetterOrDigit() }.uppercase() == sinSignos }) {
        falla(409, "institucion_registrada")
    }
    val cliente = Cliente(
        id = estado.clientes.maxOf { it.id } + 1, nombre = nombre, tipo = tipo!!, paisCodigo = pais!!,
        email = email, identificacion = identificacion,
    )
    estado.clientes += cliente
    estado.usuarios += Usuario(
        id = estado.usuarios.maxOf { it.id } + 1, nombre = responsable, email = email, clave = clave,
        rol = "cliente", clienteId = cliente.id,
    )
    return ClienteRegistradoDto(cliente.id, nombre, email)
}

object Totp {
    fun codigo(secreto: String, instante: Instant = Instant.now()) = delPaso(secreto, instante.epochSecond / 30)

    /** Acepta el paso actual y uno a cada lado, por los relojes desfasados. */
    fun valido(secreto: String, codigo: String, instante: Instant = Instant.now()) =
        (-1..1).any { delPaso(secreto, instante.epochSecond / 30 + it) == codigo }

    private fun delPaso(secreto: String, paso: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32(secreto), "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(paso).array())
        val desde = h.last().toInt() and 0xf
        return ((ByteBuffer.wrap(h, desde, 4).int and 0x7fffffff) % 1_000_000).toString().padStart(6, '0')
    }

    private fun base32(texto: String): ByteArray {
        var acumulado = 0
        var bits = 0
        val bytes = mutableListOf<Byte>()
        for (c in texto.uppercase().filter { it != '=' && it != ' ' }) {
            acumulado = (acumulado shl 5 or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)) and 0xffff
            bits += 5
            if (bits >= 8) {
                bits -= 8
                bytes += (acumulado shr bits).toByte()
            }
        }
        return bytes.toByteArray()
    }
}
