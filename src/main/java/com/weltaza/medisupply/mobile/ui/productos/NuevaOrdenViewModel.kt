/*
 * Backs the new-order screen with a debounced catalog search and with server cart calls (load,
 * put, remove, confirm) that all run one at a time through the `enTurno` queue. Each cart result
 * passes through `mostrar`, which copies the returned `CarritoDto` into `estadoCarrito` and
 * derives `lineas` from it, or turns an error into `aviso`. Confirmation sends `clave` plus the
 * optional desired date and branches on the outcome: created order, stock shortfall, impossible
 * date, empty cart or error. `enviando` stays true while any queued cart step is unfinished, and
 * `confirmar` refuses to start during that time.
 */
package com.weltaza.medisupply.mobile.ui.productos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.CarritoDto
import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto
import com.weltaza.medisupply.mobile.data.models.DetalleProductoDto
import com.weltaza.medisupply.mobile.ui.pedidos.Aviso
import com.weltaza.medisupply.mobile.ui.pedidos.CarritoCliente
import com.weltaza.medisupply.mobile.ui.pedidos.LineaCarrito
import com.weltaza.medisupply.mobile.ui.pedidos.ResultadoCarrito
import com.weltaza.medisupply.mobile.ui.pedidos.ResultadoConfirmacion

import java.time.LocalDate
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Crear pedidos desde el móvil: navegar el catálogo con búsqueda, añadir y
 * quitar productos del carrito del servidor, confirmarlo y resolver las
 * respuestas del backend cuando la orden no se puede emitir.
 *
 * El carrito no vive aquí: este ViewModel solo copia el estado que devuelve
 * [CarritoCliente].
 */
class NuevaOrdenViewModel(
    private val catalogo: CatalogoProductos,
    private val carrito: CarritoCliente,
) : ViewModel() {

    /**
     * The running search coroutine, kept so the next `buscar` can cancel it.
     */
    private var busqueda: Job? = null
    /**
     * Number of `enTurno` steps launched but not yet finished; `enviando` is derived from it.
     */
    private var pendientes = 0

    private val _estado = MutableStateFlow<EstadoCatalogo>(EstadoCatalogo.Cargando)
    val estado: StateFlow<EstadoCatalogo> = _estado
    private val _texto = MutableStateFlow("")
    /** El texto actual de la búsqueda. */
    val texto: StateFlow<String> = _texto

    private val _carrito = MutableStateFlow<CarritoDto?>(null)

    /** Lo que el servidor tiene en el carrito. */
    val estadoCarrito: StateFlow<CarritoDto?> = _carrito
    private val _lineas = MutableStateFlow<List<LineaCarrito>>(emptyList())
    val lineas: StateFlow<List<LineaCarrito>> = _lineas

    /** true mientras una operación de carrito corre. */
    private val _enviando = MutableStateFlow(false)
    val enviando: StateFlow<Boolean> = _enviando

    /**
     * El último aviso para la pantalla. Cualquier acción que deba mostrarlo lo
     * reemplaza, y lo vacía el inicio de la siguiente operación de carrito.
     */
    private val _aviso = MutableStateFlow<Aviso?>(null)
    val aviso: StateFlow<Aviso?> = _aviso

    /** Fecha de entrega pedida por el cliente; null si no eligió ninguna. */
    val fechaDeseada = MutableStateFlow<LocalDate?>(null)

    /**
     * La fecha más temprana que ofrece el backend cuando no puede cumplir la
     * pedida; null si no hay nada que ofrecer.
     */
    private val _fechaImposible = MutableStateFlow<String?>(null)
    val fechaImposible: StateFlow<String?> = _fechaImposible

    /** La orden recién emitida. */
    private val _creado = MutableStateFlow<DetallePedidoDto?>(null)
    val creado: StateFlow<DetallePedidoDto?> = _creado

    /**
     * Sent with every confirmation attempt and kept across shortfall, impossible-date and error
     * retries; only a `Creado` result replaces it.
     */
    private var clave: String = UUID.randomUUID().toString()

    // Serializa las operaciones de carrito en el orden en que se iniciaron;
    // [enviando] sigue en true mientras quede alguna pendiente.
    private val turno = Mutex()

    /**
     * The empty search skips the debounce delay, and the cart load queues behind any other cart
     * step.
     */
    init {
        buscar("")
        cargarCarrito()
    }

    /** Cada llamada cancela la búsqueda anterior y lanza una nueva. */
    fun buscar(texto: String) {
        // Stored before cancelling, so `reintentar` repeats the latest text even when that search
        // was cancelled.
        _texto.value = texto
        busqueda?.cancel()
        busqueda = viewModelScope.launch {
            // Mientras escribe, no golpea el servidor en cada tecla.
            if (texto.isNotEmpty()) delay(300)
            // Typing "a" then "ab" within 300 ms cancels the first job during its delay, so only
            // "ab" reaches `Cargando` and the server.
            _estado.value = EstadoCatalogo.Cargando
            _estado.value = catalogo.buscar(texto)
        }
    }

    fun reintentar() {
        // Re-runs the current text through the same cancel-and-relaunch path.
        buscar(_texto.value)
        // Sin carrito cargado, vuelve a pedirlo.
        if (_carrito.value == null) cargarCarrito()
    }

    /** Cantidad que el carrito del servidor tiene de ese producto; 0 si no está. */
    fun cantidadDe(productoId: Int): Int =
        lineas.value.find { it.productoId == productoId }?.cantidad ?: 0

    /**
     * The notice is cleared when this step acquires the lock, not at call time, so a notice from
     * an earlier queued step stays visible until then.
     */
    fun poner(producto: DetalleProductoDto, cantidad: Int) = enTurno {
        _aviso.value = null
        mostrar(carrito.poner(producto.id, cantidad))
    }

    fun quitar(productoId: Int) = enTurno {
        _aviso.value = null
        mostrar(carrito.quitar(productoId))
    }

    /** Consulta el carrito del servidor. */
    private fun cargarCarrito() = enTurno {
        _aviso.value = null
        mostrar(carrito.consultar())
    }

    /** Emite la orden con la fecha deseada, si la hay. */
    fun confirmar() {
        // Ignored while any cart step is queued or running, or when the cart has no lines; the
        // date is read now, before the step waits for the lock.
        if (_enviando.value || lineas.value.isEmpty()) return
        val fecha = fechaDeseada.value?.toString()
        _aviso.value = null
        enTurno {
            when (val r = carrito.confirmar(clave, fecha)) {
                is ResultadoConfirmacion.Creado -> {
                    // Una orden nueva significa clave nueva.
                    clave = UUID.randomUUID().toString()
                    fechaDeseada.value = null
                    // El carrito local queda vacío.
                    _carrito.value?.let { mostrar(it.copy(lineas = emptyList(), total = 0.0)) }
                    _creado.value = r.pedido
                }
                is ResultadoConfirmacion.SinExistencias -> {
                    // Marca en cada línea lo que aún hay disponible.
                    _carrito.value?.let { actual ->
                        val nuevas = actual.lineas.map { l ->
                            val f = r.faltantes.firstOrNull { it.productoId == l.productoId }
                            // For example, a line for product 7 with a shortfall reporting 2
                            // available gets `disponible = 2`; lines without a shortfall are
                            // unchanged.
                            if (f != null) l.copy(disponible = f.disponible) else l
                        }
                        mostrar(actual.copy(lineas = nuevas))
                    }
                    // Con varios faltantes, se avisa del primero.
                    val f = r.faltantes.first()
                    // Looks the name up in `lineas`, which `mostrar` just refreshed, and falls
                    // back to "#7" style text when the product is not in the cart.
                    val nombre = lineas.value.find { it.productoId == f.productoId }?.nombre
                        ?: "#${f.productoId}"
                    _aviso.value = Aviso(R.string.pedido_solo_hay_de, listOf(f.disponible, nombre))
                }
                is ResultadoConfirmacion.FechaImposible -> {
                    // Limpia el re-envío y ofrece la más temprana.
                    fechaDeseada.value = null
                    // The offered date is also written into the cart's `fechaEntregaMasTemprana`
                    // so the screen can show it.
                    _carrito.value?.let { mostrar(it.copy(fechaEntregaMasTemprana = r.fechaMasTemprana)) }
                    _fechaImposible.value = r.fechaMasTemprana
                }
                // The server found nothing to confirm, so the cart is re-queried inside the same
                // step, still holding the lock, to resync the screen.
                ResultadoConfirmacion.Vacio -> {
                    _aviso.value = Aviso(R.string.carrito_vacio)
                    mostrar(carrito.consultar())
                }
                is ResultadoConfirmacion.Error -> _aviso.value = Aviso(r.mensajeResId)
            }
        }
    }

    /** El cliente acepta la fecha que el backend le ofreció y reintenta. */
    fun aceptarFechaMasTemprana() {
        // Does nothing when no date was offered; the offer is cleared before retrying.
        val fecha = _fechaImposible.value ?: return
        _fechaImposible.value = null
        // `LocalDate.parse` expects ISO `yyyy-MM-dd` text and throws `DateTimeParseException`
        // otherwise.
        fechaDeseada.value = LocalDate.parse(fecha)
        confirmar()
    }

    fun descartarFechaImposible() {
        _fechaImposible.value = null
    }

    /**
     * A successful result updates the cart flows; an error changes only `aviso` and leaves the
     * previous cart shown.
     */
    private fun mostrar(r: ResultadoCarrito) {
        when (r) {
            is ResultadoCarrito.Listo -> mostrar(r.carrito)
            is ResultadoCarrito.Error -> _aviso.value = Aviso(r.mensajeResId)
        }
    }

    private fun mostrar(c: CarritoDto) {
        _carrito.value = c
        // Recomputed on every update, so `lineas` always matches `estadoCarrito`.
        _lineas.value = CarritoCliente.lineas(c)
    }

    /**
     * The counter and `enviando` are set synchronously, before the coroutine starts, so a
     * `confirmar` call right after this already sees `enviando` as true.
     */
    private fun enTurno(paso: suspend () -> Unit) {
        pendientes++
        _enviando.value = true
        viewModelScope.launch {
            try {
                // The coroutine `Mutex` is fair, so queued steps acquire it in the order they were
                // launched.
                turno.withLock { paso() }
            } finally {
                // Runs on cancellation and on exceptions too. With two pending steps, the first to
                // finish leaves 1 and `enviando` true; the second leaves 0 and sets it to false.
                pendientes--
                _enviando.value = pendientes > 0
            }
        }
    }
}
