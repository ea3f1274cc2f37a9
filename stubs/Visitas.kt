/*
 * Stand-in backend (stubs/): the seller's clients, visits, day route, visit videos and
 * recommendations (ClientesApiService's seller calls, VisitasApiService, EvidenciasApiService).
 * The route joins the day's visits in time order with straight-line legs; recommendations come
 * from what the client bought, the stock and the categories.
 */
package stubs

import com.weltaza.medisupply.mobile.data.models.ClienteAsignadoDto
import com.weltaza.medisupply.mobile.data.models.DesplazamientoDto
import com.weltaza.medisupply.mobile.data.models.DetalleClienteDto
import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto
import com.weltaza.medisupply.mobile.data.models.EvidenciaDto
import com.weltaza.medisupply.mobile.data.models.MotivoDto
import com.weltaza.medisupply.mobile.data.models.ParadaDto
import com.weltaza.medisupply.mobile.data.models.RecomendacionDto
import com.weltaza.medisupply.mobile.data.models.RecomendacionesDto
import com.weltaza.medisupply.mobile.data.models.ReemplazoDto
import com.weltaza.medisupply.mobile.data.models.RutaDto
import com.weltaza.medisupply.mobile.data.models.VisitaClienteDto
import com.weltaza.medisupply.mobile.data.models.VisitaDto
import com.weltaza.medisupply.mobile.ui.seller.VideosVisita
import java.nio.ByteBuffer
import java.time.Duration
import java.time.LocalTime
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source

/** Duración de una visita agendada, en minutos. */
const val MINUTOS_POR_VISITA = 60L

val rutasDeVisitas = listOf(
    Ruta("GET", "clientes/asignados") {
        val v = vendedor()
        estado.clientes.filter { it.vendedorId == v.id }.sortedBy { plano(it.nombre) }.map {
            ClienteAsignadoDto(it.id, it.nombre, it.tipo, tipo(it), it.ciudad, it.paisCodigo, it.telefono)
        }
    },
    Ruta("GET", "clientes/{}") {
        val c = clienteDelVendedor(id())
        DetalleClienteDto(
            c.id, c.nombre, c.tipo, tipo(c), c.ciudad, c.paisCodigo, c.telefono, c.direccion, c.email,
            estado.visitas.filter { it.clienteId == c.id && it.vendedorId == yo.id }.sortedWith(compareBy({ it.fecha }, { it.horaInicio }))
                .map { VisitaClienteDto(it.id, it.fecha.toString(), it.horaInicio, it.horaFin, it.estado, estado.etiqueta(it.estado)) },
        )
    },
    Ruta("GET", "visitas") {
        val v = vendedor()
        estado.visitas.filter { it.vendedorId == v.id }.sortedWith(compareBy({ it.fecha }, { it.horaInicio })).map {
            VisitaDto(it.id, it.clienteId, estado.cliente(it.clienteId)!!.nombre, it.fecha.toString(), it.horaInicio, it.horaFin, it.estado, estado.etiqueta(it.estado))
        }
    },
    Ruta("GET", "visitas/ruta") { ruta() },
    Ruta("GET", "visitas/{}") { detalle(visitaPropia()) },
    Ruta("POST", "visitas") {
        val v = vendedor()
        val fecha = fecha(texto("fecha"))
        val hora = runCatching { LocalTime.parse(texto("horaInicio")) }.getOrNull() ?: falla(400, "datos_invalidos")
        val c = clienteDelVendedor(entero("clienteId") ?: falla(400, "datos_invalidos"))
        if (fecha.isBefore(hoy())) falla(400, "fecha_pasada")
        val visita = Visita(
            id = estado.visitas.maxOf { it.id } + 1, clienteId = c.id, vendedorId = v.id, fecha = fecha,
            horaInicio = hora.toString(), horaFin = hora.plusMinutes(MINUTOS_POR_VISITA).toString(), estado = "agendada",
        )
        estado.visitas += visita
        detalle(visita)
    },
    Ruta("POST", "visitas/{}/resultado") {
        val v = visitaPropia()
        if (v.estado in setOf("realizada", "cancelada")) falla(409, "visita_cerrada")
        if (v.fecha.isAfter(hoy())) falla(400, "visita_futura")
        val contacto = texto("contacto")?.trim().orEmpty()
        val hallazgos = texto("hallazgos")?.trim().orEmpty()
        if (contacto.length < 2 || hallazgos.isEmpty()) falla(400, "datos_invalidos")
        v.contacto = contacto
        v.hallazgos = hallazgos
        v.sugerencias = texto("sugerencias")?.trim()?.ifEmpty { null }
        v.latitud = decimal("latitud")
        v.longitud = decimal("longitud")
        v.sinUbicacion = v.latitud == null || v.longitud == null
        v.registradaEn = ahora()
        v.estado = "realizada"
        detalle(v)
    },
    Ruta("POST", "visitas/{}/cancelar") {
        val v = visitaPropia()
        if (v.estado !in setOf("pendiente", "agendada")) falla(409, "visita_cerrada")
        v.estado = "cancelada"
        detalle(v)
    },
    Ruta("POST", "visitas/{}/evidencias") { subir(visitaPropia()) },
    Ruta("GET", "visitas/{}/recomendaciones") { recomendar(visitaPropia()) },
)

private fun Llamada.tipo(c: Cliente) = estado.tipos.firstOrNull { it.codigo == c.tipo }?.nombre ?: c.tipo

private fun Llamada.clienteDelVendedor(id: Int): Cliente {
    val v = vendedor()
    val c = estado.cliente(id) ?: falla(404, "cliente_no_encontrado")
    if (c.vendedorId != v.id) falla(403, "cliente_ajeno")
    return c
}

private fun Llamada.visitaPropia(): Visita {
    val yo = vendedor()
    val v = estado.visitas.firstOrNull { it.id == id() } ?: falla(404, "visita_no_encontrada")
    if (v.vendedorId != yo.id) falla(403, "visita_ajena")
    return v
}

private fun Llamada.detalle(v: Visita): DetalleVisitaDto {
    val c = estado.cliente(v.clienteId)!!
    return DetalleVisitaDto(
        v.id, c.id, c.nombre, v.fecha.toString(), v.horaInicio, v.horaFin, v.estado, estado.etiqueta(v.estado),
        c.direccion, v.contacto, v.hallazgos, v.sugerencias, v.registradaEn?.toString(), v.latitud, v.longitud,
        v.sinUbicacion, v.evidencias.map { evidencia(v, it) },
    )
}

private fun evidencia(v: Visita, e: Evidencia) =
    EvidenciaDto(e.id, v.id, e.duracionSegundos, e.contenido.size.toLong(), e.subidaEn.toString())

/**
 * Las visitas del día (sin las canceladas ni reprogramadas) por hora; cada parada con posición trae
 * el tramo en línea recta desde la anterior con posición, y la holgura entre el fin de aquella y el
 * inicio de esta, menos el trayecto.
 */
private fun Llamada.ruta(): RutaDto {
    val v = vendedor()
    val fecha = fecha(query("fecha"))
    var anterior: Pair<Visita, Cliente>? = null
    val paradas = estado.visitas
        .filter { it.vendedorId == v.id && it.fecha == fecha && it.estado !in setOf("cancelada", "reprogramada") }
        .sortedBy { it.horaInicio }
        .mapIndexed { i, visita ->
            val c = estado.cliente(visita.clienteId)!!
            val lat = c.latitud
            val lon = c.longitud
            val previa = anterior
            val tramo = if (lat != null && lon != null && previa != null) {
                val m = metros(previa.second.latitud!!, previa.second.longitud!!, lat, lon)
                val libre = Duration.between(LocalTime.parse(previa.first.horaFin), LocalTime.parse(visita.horaInicio)).toMinutes()
                DesplazamientoDto(m, minutos(m), libre.toInt() - minutos(m))
            } else null
            if (lat != null && lon != null) anterior = visita to c
            ParadaDto(
                visita.id, c.id, c.nombre, visita.fecha.toString(), visita.horaInicio, visita.horaFin, visita.estado,
                estado.etiqueta(visita.estado), i + 1, c.direccion, lat, lon, tramo,
            )
        }
    return RutaDto(
        fecha.toString(), paradas, paradas.sumOf { it.desplazamiento?.metros ?: 0 },
        paradas.sumOf { it.desplazamiento?.minutos ?: 0 }, "linea_recta",
    )
}

/** Guarda el video (multipart: "clave" y el archivo); una clave repetida devuelve la ya guardada. */
private fun Llamada.subir(v: Visita): EvidenciaDto {
    val limite = peticion.cabeceras["Content-Type"]?.toMediaTypeOrNull()?.parameter("boundary")
        ?: falla(400, "datos_invalidos")
    val partes = mutableMapOf<String, ByteArray>()
    MultipartReader(peticion.cuerpo.inputStream().source().buffer(), limite).use { lector ->
        while (true) {
            val parte = lector.nextPart() ?: break
            val nombre = parte.headers["Content-Disposition"]?.let { Regex(";\\s*name=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
            if (nombre != null) partes[nombre] = parte.body.readByteArray()
        }
    }
    val clave = partes["clave"]?.let { String(it) } ?: falla(400, "datos_invalidos")
    val video = partes["video"]?.takeIf { it.isNotEmpty() } ?: falla(400, "datos_invalidos")
    v.evidencias.firstOrNull { it.clave == clave }?.let { return evidencia(v, it) }
    if (v.estado in setOf("cancelada", "reprogramada")) falla(409, "visita_cerrada")
    if (v.fecha.isAfter(hoy())) falla(400, "visita_futura")
    if (v.evidencias.size >= VideosVisita.EVIDENCIAS_POR_VISITA) falla(409, "demasiadas_evidencias")
    if (video.size > VideosVisita.TAMANO_MAXIMO_BYTES) falla(413, "video_pesado")
    val segundos = duracionMp4(video)
    if (segundos > VideosVisita.DURACION_MAXIMA_SEGUNDOS) falla(400, "video_largo")
    val e = Evidencia(
        (estado.visitas.flatMap { it.evidencias }.maxOfOrNull { it.id } ?: 0) + 1, clave, segundos, video, ahora(),
    )
    v.evidencias += e
    return evidencia(v, e)
}

/** La duración que declara la caja "mvhd" de un MP4; 0 si no la hay. */
private fun duracionMp4(video: ByteArray): Int = runCatching {
    val i = String(video, Charsets.ISO_8859_1).indexOf("mvhd")
    check(i >= 0)
    val b = ByteBuffer.wrap(video)
    val version1 = video[i + 4].toInt() == 1
    val escala = b.getInt(i + if (version1) 24 else 16)
    val duracion = if (version1) b.getLong(i + 28) else b.getInt(i + 20).toLong() and 0xffffffffL
    (duracion / escala).toInt()
}.getOrDefault(0)

/**
 * Para lo que el cliente compró y está agotado, el de su categoría con más existencias
 * ("alternativo"); luego, lo que hay de las categorías que compra ("complementario"). Cinco a lo más.
 */
private fun Llamada.recomendar(v: Visita): RecomendacionesDto {
    val c = estado.cliente(v.clienteId)!!
    val comprados = estado.pedidos.filter { it.clienteId == c.id }.flatMap { it.lineas }.mapNotNull { estado.producto(it.productoId) }.distinct()
    val candidatos = estado.productos.filter { it.paisCodigo == c.paisCodigo && it.precio != null && it.disponible > 0 && it !in comprados }
    val recomendaciones = mutableListOf<RecomendacionDto>()
    comprados.filter { it.disponible <= 0 }.forEach { agotado ->
        candidatos.filter { it.categoria == agotado.categoria && recomendaciones.none { r -> r.productoId == it.id } }.maxByOrNull { it.disponible }?.let {
            recomendaciones += recomendacion(it, "alternativo", ReemplazoDto(agotado.id, agotado.nombre), MotivoDto("agotado", "${agotado.nombre} está agotado"))
        }
    }
    val categorias = comprados.map { it.categoria }.toSet()
    candidatos.filter { it.categoria in categorias && recomendaciones.none { r -> r.productoId == it.id } }.sortedByDescending { it.disponible }.forEach {
        recomendaciones += recomendacion(it, "complementario", null, MotivoDto("perfil", "El cliente compra ${it.categoria}"))
    }
    return RecomendacionesDto(v.id, c.id, "categoria_y_existencias", recomendaciones.take(5))
}

private fun recomendacion(p: Producto, tipo: String, reemplaza: ReemplazoDto?, motivo: MotivoDto) =
    RecomendacionDto(p.id, p.nombre, p.sku, p.categoria, p.disponible, tipo, reemplaza, listOf(motivo))
