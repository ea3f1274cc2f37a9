/*
 * Stand-in backend (stubs/): catalogue, cart, orders and deliveries (ProductosApiService,
 * CarritoApiService, PedidosApiService, EntregasApiService). Orders check price and stock when
 * created (409 with the short lines), start "en_evaluacion" and are evaluated on the second query of
 * their detail: approved (stock reserved, a delivery scheduled) or rejected for lack of stock.
 */
package stubs

import com.google.gson.JsonObject
import com.weltaza.medisupply.mobile.data.models.CarritoDto
import com.weltaza.medisupply.mobile.data.models.DestinoDto
import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto
import com.weltaza.medisupply.mobile.data.models.DetalleProductoDto
import com.weltaza.medisupply.mobile.data.models.EntregaDto
import com.weltaza.medisupply.mobile.data.models.ErrorPedidoDto
import com.weltaza.medisupply.mobile.data.models.EtapaPedidoDto
import com.weltaza.medisupply.mobile.data.models.FaltanteDto
import com.weltaza.medisupply.mobile.data.models.IntentoAnteriorDto
import com.weltaza.medisupply.mobile.data.models.InventarioDto
import com.weltaza.medisupply.mobile.data.models.LineaCarritoDto
import com.weltaza.medisupply.mobile.data.models.LineaPedidoDto
import com.weltaza.medisupply.mobile.data.models.NormativasDto
import com.weltaza.medisupply.mobile.data.models.PaginaPedidosDto
import com.weltaza.medisupply.mobile.data.models.PaginaProductosDto
import com.weltaza.medisupply.mobile.data.models.PedidoDto
import com.weltaza.medisupply.mobile.data.models.PosicionDto
import com.weltaza.medisupply.mobile.data.models.ProductoDto
import com.weltaza.medisupply.mobile.data.models.RegistroSanitarioDto
import com.weltaza.medisupply.mobile.data.models.SeguimientoEntregaDto
import com.weltaza.medisupply.mobile.data.models.VehiculoDeLaEntregaDto
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Líneas distintas que admite un carrito. */
const val LINEAS_POR_CARRITO = 20

val rutasDeVentas = listOf(
    Ruta("GET", "productos") {
        val pais = query("pais") ?: estado.cliente(yo.clienteId)?.paisCodigo
        val buscado = query("buscar")?.let(::plano)
        val todos = estado.productos.filter { p ->
            (pais == null || p.paisCodigo == pais) &&
                (buscado == null || listOfNotNull(p.nombre, p.descripcion, p.sku, p.categoria).any { plano(it).contains(buscado) })
        }.sortedBy { plano(it.nombre) }
        paginar(todos, 25) { datos, pagina, tamano ->
            PaginaProductosDto(datos.map { ProductoDto(it.id, it.nombre, it.descripcion, it.tipoBodega, it.precio, moneda(it)) }, todos.size, pagina, tamano)
        }
    },
    Ruta("GET", "productos/{}") {
        val pais = query("pais") ?: estado.cliente(yo.clienteId)?.paisCodigo
        detalle(estado.producto(id())?.takeIf { pais == null || it.paisCodigo == pais } ?: falla(404, "producto_no_encontrado"))
    },
    Ruta("GET", "carrito") { carrito(institucion()) },
    Ruta("PUT", "carrito/lineas/{}") {
        val c = institucion()
        val p = estado.producto(id())?.takeIf { it.paisCodigo == c.paisCodigo } ?: falla(404, "producto_no_encontrado")
        val cantidad = entero("cantidad")?.takeIf { it > 0 } ?: falla(400, "datos_invalidos")
        if (p.precio == null) falla(400, "sin_precio")
        val lineas = estado.carritos.getOrPut(c.id) { linkedMapOf() }
        if (p.id !in lineas && lineas.size >= LINEAS_POR_CARRITO) falla(409, "carrito_lleno")
        if (cantidad > p.disponible) throw Falla(409, ErrorPedidoDto("sin_existencias", listOf(FaltanteDto(p.id, p.disponible))))
        lineas[p.id] = cantidad
        carrito(c)
    },
    Ruta("DELETE", "carrito/lineas/{}") {
        val c = institucion()
        estado.carritos[c.id]?.remove(id())
        carrito(c)
    },
    Ruta("POST", "carrito/confirmar") {
        val c = institucion()
        val clave = texto("idempotenciaClave")?.takeIf { it.isNotBlank() } ?: falla(400, "datos_invalidos")
        estado.pedidos.firstOrNull { it.clave == clave && it.clienteId == c.id }?.let { return@Ruta detalle(it) }
        val lineas = estado.carritos[c.id].orEmpty()
        if (lineas.isEmpty()) falla(409, "carrito_vacio")
        val deseada = texto("fechaEntregaDeseada")?.let { fecha(it) }
        if (deseada != null && deseada.isAfter(hoy().plusDays(estado.diasMaximos))) falla(400, "datos_invalidos")
        val pedido = crearPedido(c, null, clave, lineas.map { (id, cantidad) -> estado.producto(id)!! to cantidad }, deseada)
        estado.carritos.remove(c.id)
        detalle(pedido)
    },
    Ruta("GET", "pedidos") {
        val todos = estado.pedidos.filter { visible(it) }.sortedBy { it.pasos.first().desde }
            .let { if (query("direccion") == "asc") it else it.reversed() }
        paginar(todos, 50) { datos, pagina, tamano -> PaginaPedidosDto(datos.map { resumen(it) }, todos.size, pagina, tamano) }
    },
    Ruta("POST", "pedidos") {
        val v = vendedor()
        val clave = texto("idempotenciaClave")?.takeIf { it.isNotBlank() } ?: falla(400, "datos_invalidos")
        val c = estado.cliente(entero("clienteId")) ?: falla(404, "cliente_no_encontrado")
        if (c.vendedorId != v.id) falla(403, "cliente_ajeno")
        estado.pedidos.firstOrNull { it.clave == clave && it.clienteId == c.id }?.let { return@Ruta detalle(it) }
        val visitaId = entero("visitaId")
        if (visitaId != null && estado.visitas.none {
                it.id == visitaId && it.vendedorId == v.id && it.clienteId == c.id && it.fecha == hoy() &&
                    it.estado !in setOf("cancelada", "reprogramada")
            }
        ) falla(400, "visita_invalida")
        val lineas = json.get("lineas")?.takeIf { it.isJsonArray }?.asJsonArray?.map { l ->
            val o = l as? JsonObject ?: falla(400, "datos_invalidos")
            val p = estado.producto(o.get("productoId").entero())?.takeIf { it.paisCodigo == c.paisCodigo }
            val cantidad = o.get("cantidad").entero()
            if (p == null || cantidad == null || cantidad < 1) falla(400, "datos_invalidos")
            p to cantidad
        }
        if (lineas.isNullOrEmpty() || lineas.distinctBy { it.first.id }.size < lineas.size) falla(400, "datos_invalidos")
        detalle(crearPedido(c, visitaId, clave, lineas, null))
    },
    Ruta("GET", "pedidos/{}") {
        val p = estado.pedido(id()) ?: falla(404, "pedido_no_encontrado")
        if (!visible(p)) falla(403, "pedido_ajeno")
        if (p.estado == "en_evaluacion" && p.consultas++ > 0) evaluar(p)
        detalle(p)
    },
    Ruta("GET", "entregas") {
        val c = institucion()
        estado.entregas.filter { estado.pedido(it.pedidoId)?.clienteId == c.id }.sortedByDescending { it.fechaProgramada }.map { e ->
            EntregaDto(
                e.id, e.pedidoId, e.intento, e.estado, estado.etiqueta(e.estado), e.fechaProgramada?.toString(), e.placa,
                e.anterior?.let { IntentoAnteriorDto(it.intento, it.estado, estado.etiqueta(it.estado), it.fechaProgramada?.toString(), it.observaciones) },
            )
        }
    },
    Ruta("GET", "entregas/{}/seguimiento") {
        val c = institucion()
        val e = estado.entregas.firstOrNull { it.id == id() && estado.pedido(it.pedidoId)?.clienteId == c.id }
            ?: falla(404, "entrega_no_encontrada")
        val lat = c.latitud
        val lon = c.longitud
        val posicion = e.posicion
        // Llega cuando recorre en línea recta lo que le falta, desde ahora.
        val llegada = if (e.estado == "en_transito" && posicion != null && lat != null && lon != null) {
            ahora().plusSeconds(60L * minutos(metros(posicion.latitud, posicion.longitud, lat, lon)))
        } else null
        SeguimientoEntregaDto(
            e.id, e.pedidoId, e.intento, e.estado, estado.etiqueta(e.estado), e.fechaProgramada?.toString(), llegada?.toString(),
            DestinoDto(c.nombre, c.direccion, c.ciudad, lat, lon),
            e.placa?.let { VehiculoDeLaEntregaDto(it, posicion?.let { p -> PosicionDto(p.latitud, p.longitud, p.fecha.toString()) }) },
        )
    },
)

/** La página pedida ("pagina" desde 1 y "tamano") de [todos]. */
private fun <T, R> Llamada.paginar(todos: List<T>, tamanoPorDefecto: Int, pagina: (List<T>, Int, Int) -> R): R {
    val numero = query("pagina")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val tamano = query("tamano")?.toIntOrNull()?.coerceIn(1, 100) ?: tamanoPorDefecto
    return pagina(todos.drop((numero - 1) * tamano).take(tamano), numero, tamano)
}

private fun Llamada.moneda(p: Producto) = p.precio?.let { estado.pais(p.paisCodigo).moneda }

private fun Llamada.detalle(p: Producto) = DetalleProductoDto(
    p.id, p.nombre, p.descripcion, p.tipoBodega, p.precio, moneda(p), p.sku, p.categoria, p.fabricante, p.paisCodigo,
    p.precioActualizadoEn?.toString(), p.proveedores, InventarioDto(p.total, p.reservado, p.disponible),
    estado.pais(p.paisCodigo).bodega,
    NormativasDto(
        cumplidas = p.registros.count { !it.vence.isBefore(hoy()) }, pendientes = p.registros.count { it.vence.isBefore(hoy()) },
        registros = p.registros.map { RegistroSanitarioDto(it.norma, it.numero, it.vence.toString()) },
    ),
)

private fun Llamada.carrito(c: Cliente): CarritoDto {
    val lineas = estado.carritos[c.id].orEmpty().map { (id, cantidad) ->
        val p = estado.producto(id)!!
        LineaCarritoDto(p.id, p.nombre, p.sku, cantidad, p.precio, p.precio?.let { total(listOf(Linea(id, cantidad, it))) }, p.disponible)
    }
    return CarritoDto(
        c.id, c.nombre, c.paisCodigo, estado.pais(c.paisCodigo).moneda, lineas,
        total(estado.carritos[c.id].orEmpty().map { (id, n) -> Linea(id, n, estado.producto(id)?.precio ?: 0.0) }),
        hoy().plusDays(estado.diasDePreparacion).toString(), hoy().plusDays(estado.diasMaximos).toString(),
    )
}

/** Suma en centavos, como la app. */
private fun total(lineas: List<Linea>) = lineas.sumOf { Math.round(it.precio * 100) * it.cantidad } / 100.0

/**
 * Crea el pedido "en_evaluacion" si todo tiene precio (400 sin_precio) y existencias (409 con las
 * líneas cortas) y la fecha deseada no es anterior a la más temprana (409 fecha_imposible).
 */
private fun Llamada.crearPedido(c: Cliente, visitaId: Int?, clave: String, lineas: List<Pair<Producto, Int>>, deseada: LocalDate?): Pedido {
    if (lineas.any { it.first.precio == null }) falla(400, "sin_precio")
    val faltantes = lineas.filter { (p, n) -> n > p.disponible }.map { (p, _) -> FaltanteDto(p.id, p.disponible) }
    if (faltantes.isNotEmpty()) throw Falla(409, ErrorPedidoDto("sin_existencias", faltantes))
    val masTemprana = hoy().plusDays(estado.diasDePreparacion)
    if (deseada != null && deseada.isBefore(masTemprana)) {
        throw Falla(409, ErrorPedidoDto("fecha_imposible", fechaMasTemprana = masTemprana.toString()))
    }
    val pedido = Pedido(
        id = (estado.pedidos.maxOfOrNull { it.id } ?: 1000) + 1, clienteId = c.id, visitaId = visitaId, clave = clave,
        lineas = lineas.map { (p, n) -> Linea(p.id, n, p.precio!!) }.toMutableList(),
        pasos = mutableListOf(Paso("en_evaluacion", ahora())), fechaEntregaDeseada = deseada,
        fechaEntregaEstimada = deseada ?: masTemprana,
    )
    estado.pedidos += pedido
    return pedido
}

/** Aprueba reservando las existencias y programando la entrega, o rechaza si ya no alcanzan. */
private fun Llamada.evaluar(p: Pedido) {
    val alcanza = p.lineas.all { l -> (estado.producto(l.productoId)?.disponible ?: 0) >= l.cantidad }
    if (alcanza) {
        p.lineas.forEach { l -> estado.producto(l.productoId)!!.reservado += l.cantidad }
        estado.entregas += Entrega(
            id = (estado.entregas.maxOfOrNull { it.id } ?: 0) + 1, pedidoId = p.id,
            fechaProgramada = p.fechaEntregaEstimada?.atTime(LocalTime.of(9, 0))?.atZone(ZoneId.systemDefault())?.toInstant(),
        )
    } else {
        p.motivo = "sin_existencias"
    }
    p.pasos += Paso(if (alcanza) "aprobado" else "rechazado", ahora())
}

/** El vendedor ve los pedidos de sus clientes; el cliente, los suyos. */
private fun Llamada.visible(p: Pedido) = when (yo.rol) {
    "vendedor" -> estado.cliente(p.clienteId)?.vendedorId == yo.id
    "cliente" -> p.clienteId == yo.clienteId
    else -> false
}

private fun Llamada.resumen(p: Pedido) = detalle(p).let {
    PedidoDto(
        it.id, it.clienteId, it.cliente, it.paisCodigo, it.visitaId, it.fechaCreacion, it.estadoCodigo, it.estado,
        it.total, it.monedaCodigo, it.fechaEntregaEstimada, it.etapaCodigo, it.etapa, it.fechaEntregaDeseada,
    )
}

private fun Llamada.detalle(p: Pedido): DetallePedidoDto {
    val c = estado.cliente(p.clienteId)!!
    val etapa = estado.etapas[p.estado]
    return DetallePedidoDto(
        id = p.id, clienteId = c.id, cliente = c.nombre, paisCodigo = c.paisCodigo, visitaId = p.visitaId,
        fechaCreacion = p.pasos.first().desde.toString(), estadoCodigo = p.estado, estado = estado.etiqueta(p.estado),
        total = total(p.lineas), monedaCodigo = estado.pais(c.paisCodigo).moneda,
        fechaEntregaEstimada = p.fechaEntregaEstimada?.toString(),
        lineas = p.lineas.map { l ->
            val producto = estado.producto(l.productoId)!!
            LineaPedidoDto(l.productoId, producto.nombre, producto.sku, l.cantidad, l.precio, total(listOf(l)))
        },
        etapaCodigo = etapa, etapa = etapa?.let { estado.etiqueta(it) },
        // La línea de tiempo del cliente: cada cambio de etapa con su fecha.
        etapas = p.pasos.mapNotNull { paso -> estado.etapas[paso.estado]?.let { EtapaPedidoDto(it, estado.etiqueta(it), paso.desde.toString()) } }
            .fold(listOf()) { hasta, e -> if (hasta.lastOrNull()?.etapaCodigo == e.etapaCodigo) hasta else hasta + e },
        fechaEntregaDeseada = p.fechaEntregaDeseada?.toString(), motivo = p.motivo,
    )
}
