/*
 * Drives the new-order screen. It loads the seller's assigned clients, searches the catalog for
 * the chosen client's country, keeps the cart in memory, and submits it through pedidos.crear. All
 * UI state is exposed as StateFlows. Searching needs a known client, because the country comes
 * from that client's entry in the loaded list. The attempt key clave is reused by every retry of
 * an unfinished order and is replaced only after a Creado result.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto
import com.weltaza.medisupply.mobile.data.models.DetalleProductoDto
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.productos.EstadoCatalogo
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.seller.EstadoCartera

import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Selección de cliente + catálogo + carrito; envía el pedido con la clave del intento. */
class NuevoPedidoViewModel(
    private val pedidos: PedidosVendedor,
    cartera: CarteraClientes,
    private val catalogo: CatalogoProductos,
    clienteInicial: Int? = null,
    /** Si viene, el pedido se registra como parte de esta visita. */
    val visitaId: Int? = null,
) : ViewModel() {

    /** Búsqueda en curso; se cancela al lanzar una nueva. */
    private var busqueda: Job? = null

    /** Clientes asignados del vendedor (para elegir a quién se vende). */
    private val _clientes = MutableStateFlow<EstadoCartera>(EstadoCartera.Cargando)
    val clientes: StateFlow<EstadoCartera> = _clientes

    /**
     * Null until a client is picked. While it is null, pais is null, buscar does not search and
     * ordenar returns immediately.
     */
    private val _clienteId = MutableStateFlow(clienteInicial)
    val clienteId: StateFlow<Int?> = _clienteId

    /** Catálogo con disponibilidad de inventario. */
    private val _catalogo = MutableStateFlow<EstadoCatalogo>(EstadoCatalogo.Cargando)
    val estadoCatalogo: StateFlow<EstadoCatalogo> = _catalogo

    private val _texto = MutableStateFlow("")
    val texto: StateFlow<String> = _texto

    private val _lineas = MutableStateFlow<List<LineaCarrito>>(emptyList())
    val lineas: StateFlow<List<LineaCarrito>> = _lineas

    private val _enviando = MutableStateFlow(false)
    val enviando: StateFlow<Boolean> = _enviando

    private val _aviso = MutableStateFlow<Aviso?>(null)
    val aviso: StateFlow<Aviso?> = _aviso

    /** Pedido confirmado al enviar. */
    private val _creado = MutableStateFlow<DetallePedidoDto?>(null)
    val creado: StateFlow<DetallePedidoDto?> = _creado

    /** Clave del intento en curso (se renueva al crear con éxito). */
    private var clave: String = UUID.randomUUID().toString()

    /** País del cliente elegido; lo usa el catálogo. */
    val pais: String?
        get() = (_clientes.value as? EstadoCartera.Lista)?.clientes
            ?.find { it.id == _clienteId.value }?.paisCodigo

    init {
        // Clients are loaded first so that pais can resolve. Only then does a preset client get
        // its first search, with empty text, which skips the debounce.
        viewModelScope.launch {
            _clientes.value = cartera.asignados()
            if (_clienteId.value != null) buscar("")
        }
    }

    /**
     * Picking the client that is already selected is also ignored, so the cart is kept.
     */
    fun elegirCliente(id: Int) {
        // En modo visita el cliente es fijo; se ignora el cambio.
        if (visitaId != null || id == _clienteId.value) return
        _clienteId.value = id
        _lineas.value = emptyList()   // cambiar de cliente reinicia el carrito
        _aviso.value = null
        buscar(_texto.value)          // el país cambió
    }

    /** Búsqueda del catálogo (con debounce si hay texto) para el país del cliente. */
    fun buscar(texto: String) {
        _texto.value = texto
        // The old job is cancelled before the country check, so a pending search is dropped even
        // when no country is known yet.
        busqueda?.cancel()
        val paisActual = pais ?: return
        busqueda = viewModelScope.launch {
            // Each keystroke cancels the previous job during this 300 ms wait. Only text that
            // stays unchanged for 300 ms reaches the catalog.
            if (texto.isNotEmpty()) delay(300)
            // Cargando is set only after the wait, so earlier results stay visible while the user
            // types.
            _catalogo.value = EstadoCatalogo.Cargando
            _catalogo.value = catalogo.buscar(texto, paisActual)
        }
    }

    fun reintentar() = buscar(_texto.value)

    /** Lo ya agregado de un producto (0 = aún no está). */
    fun cantidadDe(productoId: Int): Int =
        _lineas.value.find { it.productoId == productoId }?.cantidad ?: 0

    /** Agrega el producto con la cantidad indicada. */
    fun agregar(producto: DetalleProductoDto, cantidad: Int) {
        // disponible is a snapshot of the product's inventory. ordenar may lower it later after a
        // SinExistencias reply.
        val linea = LineaCarrito(
            productoId = producto.id,
            nombre = producto.nombre,
            cantidad = cantidad,
            precio = producto.precio,
            monedaCodigo = producto.monedaCodigo,
            disponible = producto.inventario.disponible,
        )
        // Agregar el mismo producto otra vez REEMPLAZA su línea.
        _lineas.value = _lineas.value.filter { it.productoId != producto.id } + linea
        _aviso.value = null
    }

    fun quitar(productoId: Int) {
        // Removing a product that is not in the cart leaves the list equal.
        _lineas.value = _lineas.value.filter { it.productoId != productoId }
    }

    /** Envía el pedido con la [clave] del intento en curso. */
    fun ordenar() {
        val cliente = _clienteId.value ?: return
        // enviando is set before the coroutine starts, so a second tap during submission is
        // refused.
        if (_enviando.value || _lineas.value.isEmpty()) return
        _enviando.value = true
        _aviso.value = null
        viewModelScope.launch {
            // Lines are read when the coroutine runs. Repeating the same clave lets a retry be
            // recognised as the same attempt.
            val res = pedidos.crear(cliente, visitaId, clave, _lineas.value)
            when (res) {
                is ResultadoPedido.Creado -> {
                    // Only this branch renews the key. A stock or error reply keeps it for the
                    // next try.
                    clave = UUID.randomUUID().toString()   // el siguiente pedido es uno nuevo
                    _lineas.value = emptyList()
                    _creado.value = res.pedido
                }
                is ResultadoPedido.SinExistencias -> {
                    // Adelanta la disponibilidad conocida y pide bajar la cantidad.
                    _lineas.value = _lineas.value.map { l ->
                        res.faltantes.find { it.productoId == l.productoId }
                            ?.let { l.copy(disponible = it.disponible) } ?: l
                    }
                    val primero = res.faltantes.first()
                    // The product name comes from the cart, or falls back to "#" plus its id, for
                    // example "#42".
                    val nombre = _lineas.value.find { it.productoId == primero.productoId }
                        ?.nombre ?: "#${primero.productoId}"
                    // The arguments are the available quantity, then the name, in that order.
                    _aviso.value = Aviso(R.string.pedido_solo_hay_de, listOf(primero.disponible, nombre))
                }
                is ResultadoPedido.Error -> _aviso.value = Aviso(res.mensajeResId)
            }
            // This is reset after every outcome so the user can submit again.
            _enviando.value = false
        }
    }
}
