/*
 * Stand-in for the MediSupply backend's data (stubs/, for the tests and the start): the in-memory
 * state that Backend serves, seeded from stubs/datos.json and changed by the requests. Dates in the
 * seed are offsets from today, so the data fits any day: a LocalDate is a number of days (-1 is
 * yesterday) and an Instant is "days HH:mm" (local time of that day) or a number of minutes from
 * now. Every field is public so that tests can arrange the state before or between requests.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.weltaza.medisupply.mobile.data.models.BodegaDespachoDto
import com.weltaza.medisupply.mobile.data.models.ProveedorDeProductoDto
import java.io.File
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

class Usuario(
    var id: Int = 0, var nombre: String = "", var email: String = "", var clave: String = "",
    /** "vendedor", "cliente" (con clienteId) o "administrador". */
    var rol: String = "", var clienteId: Int? = null,
    /** null: sin segundo factor; "pendiente": se configura al ingresar; "activo". */
    var segundoFactor: String? = null, var secreto: String? = null,
    var cambiarClave: Boolean = false, var desactivado: Boolean = false, var fallidos: Int = 0,
)

class Tipo(var codigo: String = "", var nombre: String = "", var institucion: Boolean = false)

class Pais(var codigo: String = "", var nombre: String = "", var moneda: String = "", var bodega: BodegaDespachoDto? = null)

class Cliente(
    var id: Int = 0, var nombre: String = "", var tipo: String = "", var paisCodigo: String = "",
    var ciudad: String? = null, var telefono: String? = null, var direccion: String? = null,
    var email: String? = null, var identificacion: String = "",
    var latitud: Double? = null, var longitud: Double? = null, var vendedorId: Int? = null,
)

class Registro(var norma: String = "", var numero: String = "", var vence: LocalDate = LocalDate.now())

class Producto(
    var id: Int = 0, var nombre: String = "", var descripcion: String? = null, var sku: String = "",
    var categoria: String = "", var fabricante: String = "", var paisCodigo: String = "",
    var precio: Double? = null, var precioActualizadoEn: Instant? = null, var tipoBodega: String = "ambiente",
    var total: Int = 0, var reservado: Int = 0,
    var proveedores: List<ProveedorDeProductoDto> = emptyList(), var registros: List<Registro> = emptyList(),
) {
    val disponible get() = total - reservado
}

class Evidencia(
    var id: Int = 0, var clave: String = "", var duracionSegundos: Int = 0,
    var contenido: ByteArray = ByteArray(0), var subidaEn: Instant = Instant.now(),
)

class Visita(
    var id: Int = 0, var clienteId: Int = 0, var vendedorId: Int = 0, var fecha: LocalDate = LocalDate.now(),
    var horaInicio: String = "", var horaFin: String = "", var estado: String = "agendada",
    var contacto: String? = null, var hallazgos: String? = null, var sugerencias: String? = null,
    var registradaEn: Instant? = null, var latitud: Double? = null, var longitud: Double? = null,
    var sinUbicacion: Boolean = false, var evidencias: MutableList<Evidencia> = mutableListOf(),
)

/** [precio] 0 en la semilla toma el del producto. */
class Linea(var productoId: Int = 0, var cantidad: Int = 0, var precio: Double = 0.0)

class Paso(var estado: String = "", var desde: Instant = Instant.now())

class Pedido(
    var id: Int = 0, var clienteId: Int = 0, var visitaId: Int? = null, var clave: String? = null,
    var lineas: MutableList<Linea> = mutableListOf(), var pasos: MutableList<Paso> = mutableListOf(),
    var fechaEntregaDeseada: LocalDate? = null, var fechaEntregaEstimada: LocalDate? = null,
    var motivo: String? = null,
    /** Consultas de su detalle mientras sigue "en_evaluacion"; la segunda la evalúa. */
    var consultas: Int = 0,
) {
    val estado get() = pasos.last().estado
}

class Posicion(var latitud: Double = 0.0, var longitud: Double = 0.0, var fecha: Instant = Instant.now())

class Anterior(var intento: Int = 1, var estado: String = "", var fechaProgramada: Instant? = null, var observaciones: String? = null)

class Entrega(
    var id: Int = 0, var pedidoId: Int = 0, var intento: Int = 1, var estado: String = "programada",
    var fechaProgramada: Instant? = null, var placa: String? = null, var posicion: Posicion? = null,
    var anterior: Anterior? = null,
)

class Desafio(val usuarioId: Int, val tipo: String, val vence: Instant)

class Estado(
    /** Días entre hoy y la entrega más temprana; los que van hasta la más lejana. */
    var diasDePreparacion: Long = 2, var diasMaximos: Long = 30,
    var etiquetas: MutableMap<String, String> = mutableMapOf(),
    /** Etapa que ve el cliente para cada estado del pedido. */
    var etapas: MutableMap<String, String> = mutableMapOf(),
    var menus: MutableMap<String, List<String>> = mutableMapOf(),
    var tipos: MutableList<Tipo> = mutableListOf(), var paises: MutableList<Pais> = mutableListOf(),
    var usuarios: MutableList<Usuario> = mutableListOf(), var clientes: MutableList<Cliente> = mutableListOf(),
    var productos: MutableList<Producto> = mutableListOf(), var visitas: MutableList<Visita> = mutableListOf(),
    var pedidos: MutableList<Pedido> = mutableListOf(), var entregas: MutableList<Entrega> = mutableListOf(),
) {
    /** clienteId → (productoId → cantidad), en el orden en que se agregaron. */
    @Transient val carritos = mutableMapOf<Int, LinkedHashMap<Int, Int>>()
    /** token → id del usuario. */
    @Transient val sesiones = mutableMapOf<String, Int>()
    @Transient val desafios = mutableMapOf<String, Desafio>()

    fun etiqueta(codigo: String) = etiquetas[codigo] ?: codigo
    fun cliente(id: Int?) = clientes.firstOrNull { it.id == id }
    fun producto(id: Int?) = productos.firstOrNull { it.id == id }
    fun pedido(id: Int?) = pedidos.firstOrNull { it.id == id }
    fun pais(codigo: String) = paises.first { it.codigo == codigo }

    companion object {
        fun cargar(archivo: File): Estado = GsonBuilder()
            .registerTypeAdapter(LocalDate::class.java, JsonDeserializer { j, _, _ -> hoy().plusDays(j.asLong) })
            .registerTypeAdapter(Instant::class.java, JsonDeserializer { j, _, _ -> instante(j.asString) })
            .create().fromJson(archivo.readText(), Estado::class.java)
            .apply { pedidos.flatMap { it.lineas }.filter { it.precio == 0.0 }.forEach { it.precio = producto(it.productoId)?.precio ?: 0.0 } }

        /** "días HH:mm" o minutos desde ahora. */
        private fun instante(texto: String): Instant {
            val partes = texto.split(' ')
            if (partes.size == 1) return ahora().plus(texto.toLong(), ChronoUnit.MINUTES)
            return hoy().plusDays(partes[0].toLong()).atTime(LocalTime.parse(partes[1]))
                .atZone(ZoneId.systemDefault()).toInstant()
        }
    }
}

fun hoy(): LocalDate = LocalDate.now()
fun ahora(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

/** Minúsculas y sin tildes, para buscar. */
fun plano(texto: String) = Normalizer.normalize(texto, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()

/** Velocidad con la que se estiman los trayectos (30 km/h). */
const val METROS_POR_MINUTO = 500

/** Distancia en línea recta, en metros (aproximación equirectangular). */
fun metros(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
    val x = Math.toRadians(lon2 - lon1) * cos(Math.toRadians((lat1 + lat2) / 2))
    val y = Math.toRadians(lat2 - lat1)
    return (sqrt(x * x + y * y) * 6_371_000).roundToInt()
}

fun minutos(metros: Int) = (metros + METROS_POR_MINUTO - 1) / METROS_POR_MINUTO
