/*
 * Declares the callbacks HubClient uses to drive the user interface: connection lifecycle and
 * state changes, incoming sign and authentication requests, forced disconnects, requirement
 * errors, and two getters that supply the disconnect messages it forwards.
 */
package hubclient;

import Contenedores.Solicitud;
import Contenedores.TipoDeDesconexion;

import model.EstadoConexion;

import java.util.ArrayList;

import validation.ValidationResult;

public interface ClientView {
	
	 void onStart();
	
	 void onReady();
	 
	 void onStop();
	
	 void onStateChanged(EstadoConexion newState, TipoDeDesconexion disconnectInfo);

     void showSignRequest(Solicitud signRequest);
	
	 void onReconnecting();
	
     void  onDisconnected();
	
     void  onSessionTaken();

	 void showRequirementErrors(ArrayList<ValidationResult> losResultadosDeLaValidacion);
	
	 void onInactivityLogout();
	
	 void onSignNotCompleted();
	
	 String getNewSessionMessage();

	 String getInactivityMessage();

	 void showAuthRequest(Solicitud authRequest);

	 void onSignTimeoutCheck();

	 void closeSignWindows(int elIdSolicitud);

}
