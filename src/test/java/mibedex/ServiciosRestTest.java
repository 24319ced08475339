/*
 * Calls the authentication, configuration and mobile REST clients directly while the test agent is
 * connected. Each test first points the clients at AgenteDePrueba.SERVICIO through configure, so
 * the test that appends a missing path does not affect the others in any order. One authentication
 * test follows a request through status and cancellation; the configuration test follows one
 * through completion. In that test a background FutureTask runs the client call while the test
 * thread confirms the pending request through AgenteDePrueba. The last test checks the value each
 * client method returns when every call is rejected.
 */
package mibedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Contenedores.auth.AuthCancelRequest;
import Contenedores.auth.AuthRequest;
import Contenedores.auth.AuthStatusRequest;
import Contenedores.auth.responses.AuthResponse;
import Contenedores.auth.responses.AuthStatusResponse;
import Contenedores.config.requests.CompleteConfigAuthRequest;
import Contenedores.config.requests.ConfigAuthRequest;
import Contenedores.config.requests.GetConfigurationRequest;
import Contenedores.config.requests.PendingRequestsRequest;
import Contenedores.config.requests.UpdateConfigurationRequest;
import Contenedores.config.requests.responses.CompleteConfigAuthResponse;
import Contenedores.config.requests.responses.ConfigAuthResponse;
import Tray.VentanasFx;
import Tray.Opciones.Autenticacion.AgenteDePrueba;
import hubclient.AppState;
import mibedex.auth.AuthServiceClient;
import mibedex.config.ConfigServiceClient;
import mibedex.movil.MobileServiceClient;

/**
 * Los clientes rest de autenticación, configuración y dispositivos móviles contra el servicio de
 * sustitución, con el agente conectado en la bandeja (las solicitudes de autenticación llegan a su
 * ventana de confirmación).
 */
class ServiciosRestTest {

	@BeforeAll
	static void conecte() throws Exception {
		AgenteDePrueba.conecte();
	}

	@AfterAll
	static void desconecte() throws Exception {
		AgenteDePrueba.desconecte();
	}

	@Test
	void laAutenticacionQuedaEnProcesoHastaQueSeCancela() throws Exception {
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO);
		AuthServiceClient elCliente = new AuthServiceClient();
		// The same check is asserted false in the test that points the clients at a missing path.
		assertTrue(elCliente.isAvailable());
		AuthRequest laSolicitud = new AuthRequest();
		laSolicitud.identificacion = AppState.getInstance().userId;
		AuthResponse laRespuesta = elCliente.requestAuthentication(laSolicitud);
		assertTrue(laRespuesta.fueExitoso);
		// The returned expiry must lie in the future relative to the local clock.
		assertTrue(laRespuesta.fechaDeExpiracion.getTime() > System.currentTimeMillis());
		AuthStatusRequest laConsulta = new AuthStatusRequest();
		laConsulta.idDeLaSolicitud = laRespuesta.idDeLaSolicitud;
		// Right after the request, before any confirmation, the status is EN_PROCESO. Once
		// cancelAuthentication returns true, the same query reports NO_COMPLETADA.
		assertEquals(AuthStatusResponse.EN_PROCESO, elCliente.queryAuthStatus(laConsulta).estado);
		AuthCancelRequest laCancelacion = new AuthCancelRequest();
		laCancelacion.idDeLaSolicitud = laRespuesta.idDeLaSolicitud;
		assertTrue(elCliente.cancelAuthentication(laCancelacion));
		assertEquals(AuthStatusResponse.NO_COMPLETADA, elCliente.queryAuthStatus(laConsulta).estado);
		// The request also opened a confirmation window in the tray, which is hidden here so it
		// stays out of later waits by title.
		VentanasFx.cierre(VentanasFx.espereLaVentana("Agente MIBEDEX"));
	}

	@Test
	void laConfiguracionSeGuardaConElTokenDeSuAutenticacion() throws Exception {
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO);
		ConfigServiceClient elCliente = new ConfigServiceClient();
		assertTrue(elCliente.isAvailable());
		ConfigAuthRequest laSolicitud = new ConfigAuthRequest();
		laSolicitud.identificacion = AppState.getInstance().userId;
		ConfigAuthResponse laRespuesta = elCliente.requestConfigAuthentication(laSolicitud);
		assertTrue(laRespuesta.fueExitoso);
		CompleteConfigAuthRequest laCompletada = new CompleteConfigAuthRequest();
		laCompletada.idDeLaSolicitud = laRespuesta.idDeLaSolicitud;
		// completeConfigAuthentication runs on its own thread while this thread confirms the
		// pending request, and get then waits up to 30 s for the token.
		FutureTask<CompleteConfigAuthResponse> laEspera = new FutureTask<>(() -> elCliente.completeConfigAuthentication(laCompletada));
		new Thread(laEspera).start();
		AgenteDePrueba.confirmeLaPendiente();
		CompleteConfigAuthResponse elToken = laEspera.get(30, TimeUnit.SECONDS);
		assertTrue(elToken.fueExitoso);
		UpdateConfigurationRequest elCambio = new UpdateConfigurationRequest();
		elCambio.token = elToken.token;
		GetConfigurationRequest laConsulta = new GetConfigurationRequest();
		laConsulta.token = elToken.token;
		// Round trip for both values, true then false, so each update is read back and the stored
		// value ends as false.
		for (boolean inicioAutomatico : new boolean[] { true, false }) {
			elCambio.inicioAutomatico = inicioAutomatico;
			assertTrue(elCliente.updateConfiguration(elCambio));
			assertEquals(inicioAutomatico, elCliente.getConfiguration(laConsulta));
		}
		PendingRequestsRequest lasPendientes = new PendingRequestsRequest();
		lasPendientes.identificacion = AppState.getInstance().userId;
		// Once the request has been completed, queryPendingRequests is expected to return false
		// for this user.
		assertFalse(elCliente.queryPendingRequests(lasPendientes));
	}

	@Test
	void unDispositivoAjenoNoSeRegistraNiSeDesbloquea() throws Exception {
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO);
		MobileServiceClient elCliente = new MobileServiceClient();
		String elToken = AppState.getInstance().token;
		// Both calls pass the id -1, and each response must report no success.
		assertFalse(elCliente.registerDevice(elToken, -1).fueExitoso);
		assertFalse(elCliente.unlockPin(elToken, -1).fueExitoso);
	}

	@Test
	void siElServicioRechazaDevuelvenSuValorDeFalla() throws Exception {
		// Appending a path segment that the service does not answer makes every call in this test
		// fail.
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO + "no-existe/");
		AuthServiceClient laAutenticacion = new AuthServiceClient();
		assertFalse(laAutenticacion.isAvailable());
		assertFalse(laAutenticacion.requestAuthentication(new AuthRequest()).fueExitoso);
		assertFalse(laAutenticacion.queryAuthStatus(new AuthStatusRequest()).fueExitoso);
		assertFalse(laAutenticacion.cancelAuthentication(new AuthCancelRequest()));
		ConfigServiceClient laConfiguracion = new ConfigServiceClient();
		assertFalse(laConfiguracion.isAvailable());
		assertFalse(laConfiguracion.requestConfigAuthentication(new ConfigAuthRequest()).fueExitoso);
		assertFalse(laConfiguracion.completeConfigAuthentication(new CompleteConfigAuthRequest()).fueExitoso);
		assertFalse(laConfiguracion.updateConfiguration(new UpdateConfigurationRequest()));
		// The fallback values differ by method: getConfiguration and queryPendingRequests return
		// true on failure. The other boolean methods return false, and the response objects carry
		// fueExitoso set to false.
		assertTrue(laConfiguracion.getConfiguration(new GetConfigurationRequest()));
		assertTrue(laConfiguracion.queryPendingRequests(new PendingRequestsRequest()));
		MobileServiceClient elMovil = new MobileServiceClient();
		assertFalse(elMovil.listDevicesToRegister("x").fueExitoso);
		assertFalse(elMovil.listDevicesToUnlock("x").fueExitoso);
		assertFalse(elMovil.registerDevice("x", 1).fueExitoso);
		assertFalse(elMovil.unlockPin("x", 1).fueExitoso);
	}
}
