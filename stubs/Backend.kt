/*
 * Stand-in for the MediSupply REST backend (stubs/, for the tests and the start; the app's code never
 * names it): an okhttp MockWebServer on a free port of 127.0.0.1 that serves the endpoints declared
 * in the ApiService interfaces of data/network, doing the work on the in-memory Estado seeded from
 * stubs/datos.json. Bodies are the app's DTOs as Gson writes them; errors carry the status and the
 * {"motivo": …} that the app's error mappers read. Every call but login, its two follow-up steps
 * and registration needs "Authorization: Bearer <token>" from a login (401 otherwise).
 *
 *     Backend().use { backend -> System.setProperty("medisupply.api.url", backend.iniciar()); … }
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Una petición recibida: [ruta] lleva la consulta ("/pedidos?pagina=1…"). */
class Peticion(val metodo: String, val ruta: String, val cabeceras: Headers, val cuerpo: ByteArray) {
    val texto get() = String(cuerpo)
    override fun toString() = "$metodo $ruta"
}

class Backend(datos: File = File("stubs/datos.json")) : Closeable {
    val estado: Estado = Estado.cargar(datos)

    /** Lo recibido, en orden de llegada. */
    val peticiones: MutableList<Peticion> = CopyOnWriteArrayList()

    /** Avería para probar fallas: si devuelve un código, la petición se responde con él. */
    @Volatile var averia: ((Peticion) -> Int?)? = null

    private val servidor = MockWebServer()
    lateinit var url: String
        private set

    /** Arranca en un puerto libre de 127.0.0.1 y devuelve la URL base ("http://127.0.0.1:<puerto>/"). */
    fun iniciar(): String {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = atender(request)
        }
        servidor.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${servidor.port}/"
        return url
    }

    override fun close() = servidor.shutdown()

    /** El código TOTP vigente del usuario con ese correo. */
    fun codigo(email: String) = Totp.codigo(estado.usuarios.first { it.email == email }.secreto!!)

    private fun atender(r: RecordedRequest): MockResponse {
        val peticion = Peticion(r.method!!, r.path!!, r.headers, r.body.readByteArray())
        peticiones += peticion
        averia?.invoke(peticion)?.let { return responder(it, mapOf("motivo" to "averia")) }
        val segmentos = r.requestUrl!!.pathSegments.filter { it.isNotEmpty() }
        return try {
            synchronized(estado) {
                val (ruta, parametros) = RUTAS.firstNotNullOfOrNull { ruta ->
                    ruta.coincide(peticion.metodo, segmentos)?.let { ruta to it }
                } ?: falla(404, "no_existe")
                val llamada = Llamada(estado, peticion, r.requestUrl!!, parametros)
                if (!ruta.publica && llamada.usuario == null) falla(401, "sin_sesion")
                ruta.atender(llamada)?.let { responder(200, it) } ?: MockResponse().setResponseCode(204)
            }
        } catch (f: Falla) {
            responder(f.codigo, f.cuerpo)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            responder(500, mapOf("motivo" to e.toString()))
        }
    }

    private fun responder(codigo: Int, cuerpo: Any) = MockResponse().setResponseCode(codigo)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(cuerpo))

    private companion object {
        val GSON = Gson()
        val RUTAS = rutasDeAutenticacion + rutasDeVentas + rutasDeVisitas
    }
}

/** Respuesta de error: el código y su cuerpo ({"motivo": …} o un ErrorPedidoDto). */
class Falla(val codigo: Int, val cuerpo: Any) : Exception()

fun falla(codigo: Int, motivo: String): Nothing = throw Falla(codigo, mapOf("motivo" to motivo))

/** Un endpoint: método y patrón ("visitas/{}/resultado"); lo que devuelve va como JSON (null: 204). */
class Ruta(val metodo: String, patron: String, val publica: Boolean = false, val atender: Llamada.() -> Any?) {
    private val partes = patron.split('/')

    /** Los valores de los {} si la petición es de esta ruta. */
    fun coincide(metodo: String, segmentos: List<String>): List<String>? =
        if (metodo != this.metodo || segmentos.size != partes.size ||
            partes.indices.any { partes[it] != "{}" && partes[it] != segmentos[it] }
        ) null else partes.indices.filter { partes[it] == "{}" }.map { segmentos[it] }
}

/** Lo que un endpoint sabe de la petición que atiende. */
class Llamada(val estado: Estado, val peticion: Peticion, val url: HttpUrl, private val parametros: List<String>) {
    val token = peticion.cabeceras["Authorization"]?.removePrefix("Bearer ")
    val usuario = estado.sesiones[token]?.let { id -> estado.usuarios.firstOrNull { it.id == id } }
    val yo get() = usuario!!

    fun id(i: Int = 0) = parametros[i].toIntOrNull() ?: falla(404, "no_existe")
    fun query(nombre: String): String? = url.queryParameter(nombre)

    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(peticion.texto).asJsonObject }.getOrNull() ?: falla(400, "datos_invalidos")
    }
    fun texto(campo: String) = json.get(campo)?.takeIf { it.isJsonPrimitive }?.asString
    fun entero(campo: String) = json.get(campo).entero()
    fun decimal(campo: String) = (json.get(campo) as? JsonPrimitive)?.takeIf { it.isNumber }?.asDouble
    fun fecha(valor: String?): LocalDate = runCatching { LocalDate.parse(valor) }.getOrNull() ?: falla(400, "datos_invalidos")

    fun vendedor() = yo.takeIf { it.rol == "vendedor" } ?: falla(403, "solo_vendedores")

    /** El cliente del usuario, si es una institución (carrito y entregas son solo para ellas). */
    fun institucion() = estado.cliente(yo.clienteId)
        ?.takeIf { c -> estado.tipos.any { it.codigo == c.tipo && it.institucion } } ?: falla(403, "sin_institucion")
}

fun JsonElement?.entero() = (this as? JsonPrimitive)?.takeIf { it.isNumber }?.asInt
