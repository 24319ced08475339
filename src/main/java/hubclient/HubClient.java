/*
 * Maintains the client's SignalR hub connection and turns hub events into calls on a ClientView,
 * which setView must supply before connect runs. connect builds a fresh HubConnection from the
 * configured URL, subscribes five hub methods, registers itself for state changes and waits for
 * the start; on failure it checks local requirements and retries once. stateChanged maps each
 * library state to an EstadoConexion, stores it for disconnect to test, and forwards it to the
 * view together with the current disconnect info. Server-initiated logouts fill that disconnect
 * info before stopping the connection, and sign results and timeouts go back to the server through
 * the hub proxy.
 */
package hubclient;

import Configuracion.ConfigurationRepository;
import Configuracion.UrlNotFoundException;

import Contenedores.ResultadoDeFirma;
import Contenedores.Solicitud;
import Contenedores.TipoDeDesconexion;

import model.DisconnectionType;
import model.EstadoConexion;
import model.SignatureType;
import model.SigningFailureCode;

import validation.RequirementsValidator;
import validation.ValidationResult;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.StateChangedCallback;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.hubs.SubscriptionHandler;
import com.github.signalr4j.client.hubs.SubscriptionHandler1;
import com.github.signalr4j.client.transport.ServerSentEventsTransport;

import org.apache.log4j.Logger;

public class HubClient implements StateChangedCallback {
	
	private static HubClient instance;
	private ClientView view;
	
	/**
	 * The last state reported by stateChanged; disconnect only contacts the hub while this is
	 * Conectado.
	 */
	private EstadoConexion connectionState ;
	private HubConnection hubConnection = null;
	/**
	 * Package-visible and replaced on every connect call, so it always refers to the proxy of the
	 * most recent connection.
	 */
	HubProxy hubProxy = null;
	/**
	 * Guards the single retry in connect: 0 means the retry is still available, 1 means it is in
	 * use.
	 */
	private int reconnectAttempts;
	/**
	 * Recreated on every connect and passed to the view on each state change; the logout handlers
	 * fill it before stopping, so the Disconnected report carries the reason.
	 */
	private TipoDeDesconexion disconnectInfo;
	
	static final Logger logger = Logger.getLogger(HubClient.class); 
	
	/**
	 * Only returns the lazily created instance; connecting happens in connect.
	 */
	public static HubClient getInstance(){
		
		if (instance == null) {
			instance = new HubClient();
		}
		
		return instance;
	}
	
	private HubClient(){
		 this.connectionState = EstadoConexion.Desconectado;
	}
	
	/**
	 * Must be called before connect, because connect, its handlers and stateChanged all call the
	 * view directly.
	 */
	public void setView(ClientView laVista){
		view = laVista;
	}
	
	/**
	 * Builds a new connection on every call and registers all handlers before start. Returns true
	 * only if start, or its single retry, finishes within 30 seconds.
	 */
	public boolean connect(){
		   ConfigurationRepository elRepositorio = new ConfigurationRepository();
		   // A fresh object, so a reason stored during an earlier session does not carry over into
		   // this one.
		   this.disconnectInfo = new TipoDeDesconexion();
		   boolean seConecto = false;
		   
		   try{
			   // If getHubUrl throws UrlNotFoundException, control goes straight to onDisconnected
			   // and no retry is attempted.
			   hubConnection = new HubConnection(elRepositorio.getHubUrl(), true);
			   hubConnection.setCredentials(new ClientCredentials());
			   hubProxy = hubConnection.createHubProxy("administradorDeClientes");
			   // Requests whose TipoDeFirma equals the XADESAUTENTICACION value go to the
			   // authentication dialog; every other type goes to the sign dialog.
			   hubProxy.on("Firme", new SubscriptionHandler1<Solicitud>() {			   
				   @Override
				   public void run(Solicitud solicitud) {
					   if(solicitud.TipoDeFirma == SignatureType.XADESAUTENTICACION.getValue()){
						   HubClient.this.showAuthRequest(solicitud);
					   }else{
						   HubClient.this.showSignRequest(solicitud);
					   }
				   	}
			   }, Solicitud.class);
			   
			   hubProxy.on("DesconecteSesionPrevia", new SubscriptionHandler() {
 			   @Override
 			   public void run() {
				   HubClient.this.onSessionTaken();		            	
 			   }
 		   		});
			   
			   // The server sends the request id as an Integer, which is unboxed before the
			   // windows for that request are closed.
			   hubProxy.on("CierreLaFirmaPorqueSeFirmoEnElMovil", new SubscriptionHandler1<Integer>() {
				   @Override
				   public void run(Integer elIdSolicitud) {
					   HubClient.this.closeSignWindows(elIdSolicitud.intValue());
				   }
			   }, Integer.class);
			   
			   hubProxy.on("DesconecteLaSesionPorInactividad", new SubscriptionHandler() {
 			   @Override
			           public void run() {
				   HubClient.this.onInactivityLogout();
			           }
 		   		});
			   
			   hubProxy.on("MuestreElMensajeDeFirmaNoRealizada", new SubscriptionHandler() {
 			   @Override
 			   public void run() {
				   HubClient.this.onSignNotCompleted();
 			   }
 		   		});
		   
			   
			   // Registered before start so that the Connecting and Connected transitions of this
			   // start reach stateChanged.
			   hubConnection.stateChanged(this);
		  
			   // Uses the server-sent events transport with a logger that prints to standard
			   // output, and blocks for up to 30 seconds. A timeout or a failed start falls into
			   // the generic catch below, which may retry.
			   hubConnection.start(new ServerSentEventsTransport(new com.github.signalr4j.client.Logger() {
	                @Override
	                public void log(String elMensaje, LogLevel elNivel) {
	                	System.out.println(elMensaje);
	                }
	            })).get(30, TimeUnit.SECONDS);
			   seConecto = true;
			   // Any success, whether on the first try or the retry, clears the counter, so a
			   // later failure gets its own retry.
			   this.reconnectAttempts = 0;
			   
		   }catch (UrlNotFoundException ex) {
			   this.view.onDisconnected();
		   } catch (Exception ex) {
				   // One failure triggers exactly one recursive retry, whose result is returned.
				   // If that retry fails, the inner call finds reconnectAttempts at 1, resets it
				   // and notifies the view once; the outer call then sees 0 and stays silent. A
				   // retry that connects also resets it.
				   if(this.requirementsAreValid()){
					   // Reached only when requirements pass. Otherwise the view has already been
					   // told why, and false is returned with no retry.
					   seConecto = this.retryConnect();
					   
					   if(this.reconnectAttempts == 1){
						   this.reconnectAttempts = 0;
						   logger.error("Conecte: ",ex);
						   // These two view callbacks run only after the retry has failed as well.
						   this.view.onSignNotCompleted();
						   this.view.onInactivityLogout();
					   }
				   }
		   }
		   
		   return seConecto;
	}
		
	/**
	 * reconnectAttempts limits this to a single retry. True only if the retry connected.
	 */
	private boolean retryConnect(){
		// Trace: the first failure sees 0, sets it to 1 and reconnects; a failure inside that call
		// sees 1 and returns false, so the recursion stops at a depth of two.
		if(this.reconnectAttempts < 1){			
			this.reconnectAttempts++;
			return this.connect();
		}		
		return false;
	}
		
	/**
	 * Runs the validator's reader, hub and driver checks. If any of them failed, it shows the
	 * whole list to the view and returns false. If the validator throws, it also returns false,
	 * but notifies the view through onSessionTaken instead.
	 */
	private boolean requirementsAreValid(){
		boolean elResultado = true;
		
		 RequirementsValidator elValidador = new RequirementsValidator();
         
         try{
       
		   ArrayList<ValidationResult> losErrores = elValidador.collectRequirements();
		
		   if(this.hasFailures(losErrores)){
			   elResultado = false;
			   this.view.showRequirementErrors(losErrores);
		   }
		   
         } catch (Throwable e) {	
	    	  elResultado = false;
      		  this.view.onSessionTaken();
      		  logger.error("LosRequisitosSonValidos: ",e);
         }
         
		
         return elResultado;
	}
	
	/**
	 * Returns true if any result failed, and false for an empty list.
	 */
	private boolean hasFailures(ArrayList<ValidationResult> losResultados){
		 boolean existenErrores = false;
		 
		 for (ValidationResult resultado : losResultados) {
			if(!resultado.passed){
				existenErrores = true;
				break;
			} else {
				existenErrores = false;
			}
		}
		 
		 return existenErrores;
	}
	
	/**
	 * Does nothing unless the last reported state is Conectado. Otherwise it reports
	 * ReporteDesconexion, waiting at most 5 seconds, and stops the connection in finally, so the
	 * stop happens even when the report fails or times out.
	 */
	public void disconnect(){	
		 if(this.connectionState == EstadoConexion.Conectado){

			 try {
				 hubProxy.invoke("ReporteDesconexion").get(5, TimeUnit.SECONDS);
			 } catch (Exception e) {
				 logger.error("Error desconectando : ", e);
			 } finally {
				 hubConnection.stop();

				 // Only a request for garbage collection, which the JVM may ignore.
				 Runtime.getRuntime().gc();
			 }
			 		 
		 }
	}
	
	/**
	 * This wrapper and the two below log any exception from the view, so it does not propagate
	 * back into the hub subscription handler.
	 */
	private void showSignRequest(Solicitud laSolicitudDeFirma){
		 try {
		       this.view.showSignRequest(laSolicitudDeFirma);
		 } catch (Exception e) {
			 logger.error("Firme: ",e);
		 }
        
	}
	
	private void closeSignWindows(int elIdSolicitud){
		try {
			view.closeSignWindows(elIdSolicitud);
		} catch (Exception e) {
			logger.error("CierreLasVentanasDeFirmaYAutenticacion: ",e);
		}
	}
	
	
	private void showAuthRequest(Solicitud laSolicitudDeAutenticacion){
		try {
			view.showAuthRequest(laSolicitudDeAutenticacion);
		}catch (Exception e){
			logger.error("Autentique: ",e);
		}
	}

	
	/**
	 * The invoke result is not awaited, so only exceptions thrown while sending reach the catch
	 * and its error dialog.
	 */
	public void reportSignResult(ResultadoDeFirma laRespuesta){
		try{
		    this.hubProxy.invoke("FirmaRealizada", laRespuesta);
		}catch (Exception e){
			logger.error("InformeDeFirmaRealizada ",e);
			JOptionPane.showMessageDialog(null, "No se puede establecer comunicación con el Servicio de Firma Digital.");
		}
	}
	
	/**
	 * The error code is the ordinal of TimeOutDeFirma, so reordering that enum changes the number
	 * the server receives.
	 */
	public void reportSignTimeout(Solicitud laSolicitudDeFirma, String elCodigoDeVerificacion){
		ResultadoDeFirma laRespuesta = new ResultadoDeFirma();
		laRespuesta.CodigoDeError = SigningFailureCode.TimeOutDeFirma.ordinal();
		laRespuesta.CodigoDeVerificacion = elCodigoDeVerificacion;
		laRespuesta.IdDelaSolicitud = laSolicitudDeFirma.IdDeLaSolicitud;
		
		try{
		    this.hubProxy.invoke("FirmaRealizada", laRespuesta);
		}catch (Exception e){
			logger.error("InformeTiempoVencidoDeFirma ",e);
			JOptionPane.showMessageDialog(null, "No se puede establecer comunicación con el Servicio de Firma Digital.");
		}
	}
	
	/**
	 * Maps the four library states one to one onto EstadoConexion, stores the result, and passes
	 * it to the view with the disconnect info recorded for this connection.
	 */
	@Override
	public void stateChanged(ConnectionState elEstadoAnterior,ConnectionState elNuevoEstado) {
		EstadoConexion elEstadoNuevo = null;
		switch(elNuevoEstado){
			case Connecting:
				elEstadoNuevo = EstadoConexion.Conectando;
				break;
			case Connected:
				elEstadoNuevo = EstadoConexion.Conectado;
				break;
			case Reconnecting:
				elEstadoNuevo = EstadoConexion.Reconectando;
				break;
			case Disconnected:
				elEstadoNuevo = EstadoConexion.Desconectado;
				break;
		}
		
		this.connectionState = elEstadoNuevo;
		System.out.println("El estado de la sesion: " + elEstadoNuevo.name());
		this.view.onStateChanged(elEstadoNuevo, this.disconnectInfo);
	
	}
	
	/**
	 * The reason and message are set before disconnect, so the Disconnected callback carries them.
	 */
	private void onSessionTaken(){
		this.disconnectInfo.setTipoDeDesconexion(DisconnectionType.DESCONEXION_POR_NUEVO_INICIO.getValue());
		String elMensaje = this.view.getNewSessionMessage();
		this.disconnectInfo.setMensajeDesconexion(elMensaje);
        // When the state is not Conectado, disconnect does nothing, and the stored reason simply
        // waits for the next state change.
        disconnect();
	}
	
	private void onInactivityLogout(){

		this.disconnectInfo.setTipoDeDesconexion(DisconnectionType.DESCONEXION_POR_INACTIVIDAD.getValue());
		String elMensaje = this.view.getInactivityMessage();
		this.disconnectInfo.setMensajeDesconexion(elMensaje);
        disconnect();
	}
	
	/**
	 * Only asks the view to check for a timed-out signature; unlike the two logout handlers, it
	 * leaves the connection alone.
	 */
	private void onSignNotCompleted(){
        try{
            this.view.onSignTimeoutCheck();
        } catch (Exception exception) {
            logger.error("Firma no completada consulta: ", exception);
        }
    }

	
}
