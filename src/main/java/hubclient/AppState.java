/*
 * Holds one process-wide, mutable record of the client's session, card, certificate, signing and
 * hub state, along with a set of feature flags, as public fields that other classes read and write
 * directly. getInstance creates the record on its first call and returns that same object
 * afterwards. The constructor seeds the signature status as Correcto, stores the directory the
 * code runs from, creates a fresh equipment-info object and sets the last activity time to -1.
 */
package hubclient;

import Contenedores.InformacionDelEquipo;

import model.CardInfo;
import model.ErrorInfo;
import model.EstadoConexion;
import model.SignatureStatus;
import model.TipoDeInicio;
import model.operation.OperationType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public class AppState {
	
    private static AppState instance = null;
    
    /**
     * Starts as Desconectado and keeps that value until some caller assigns another state.
     */
    public EstadoConexion connectionState = EstadoConexion.Desconectado;
    public String token;
       
    public int cardSlot;
        
    public String sessionId;
    public ErrorInfo lastError;
    
    public TipoDeInicio startMode;
    public CardInfo cardInfo;
    public boolean needsRestart;
    public String userName;
    public String userId;
    public X509Certificate signingCertificate;
    public X509Certificate authCertificate;
    public SignatureStatus signatureStatus;
    public String executionPath;
    public InformacionDelEquipo equipmentInfo;
    public boolean isSigning;
    public boolean isAuthenticating;
    public boolean hubConnected;
    public boolean cardPresent;
    public List<byte[]> certificateBytes;
    /**
     * The constructor sets this to -1 instead of leaving Java's default of 0.
     */
    public long lastActivityMillis;
    public boolean sessionExpired;
    public int retryCount;
    public String pin;
    public Date signingStartedAt;
    public String signingData;
    public Date authStartedAt;
    public String authData;
    public Date lastSignAt;
    public String lastSignData;
    public Date lastHubEventAt;
    public OperationType operationType;
    public boolean readerReady;
    public boolean hubReady;
    public boolean sessionInitialized;
    public boolean pinRequested;
    public boolean signatureCompleted;
    public boolean authCompleted;
    public boolean timeoutNotified;
    public boolean shutdownRequested;
    public Date fechaDeExpiracionDelToken;
    /**
     * Initialized to an empty string rather than null, so it can be read before anything assigns
     * it.
     */
    public String textoDeDerechos = "";
    public boolean conexionDetenida;
    public boolean certificadosBorrados;
    // Una opción de la consola en false ya está abierta.
    public boolean signingEnabled = true;
    /**
     * The flags from signingEnabled down to accountEnabled all start as true.
     */
    public boolean validationEnabled = true;
    public boolean mobileRegistrationEnabled = true;
    public boolean mobileUnlockEnabled = true;
    public boolean configurationEnabled = true;
    public boolean accountEnabled = true;
	
    /**
     * Builds the instance on the first call; every later call returns that same object, so all
     * callers share the fields above.
     */
    public static AppState getInstance(){       
      if (instance == null){ // if instance is null, initialize
    	  instance = new AppState(); 
      } 
      
      return instance;       
    }
   

    /**
     * Private, so the only instance comes from getInstance. Fields not set here keep the Java
     * defaults of false, 0 or null.
     */
    private AppState(){
    	this.signatureStatus = SignatureStatus.Correcto; 	
    	this.executionPath = resolveExecutionPath();
    	this.equipmentInfo = new InformacionDelEquipo();
    	this.lastActivityMillis = -1;
    }
    
    /**
     * Takes the path of this class's code source location and cuts it at the last slash. For
     * example, "/opt/firma/app%20x/client.jar" becomes "/opt/firma/app%20x", which decodes to
     * "/opt/firma/app x". For a directory location ending in a slash, only that trailing slash is
     * removed.
     */
    private String resolveExecutionPath(){
		 String laRutaDeEjecucion = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		 laRutaDeEjecucion = laRutaDeEjecucion.substring(0,laRutaDeEjecucion.lastIndexOf("/"));
		 
		 try {
			// getPath keeps URL escapes such as %20. A literal "+" is escaped first so that the
			// decoder keeps it instead of turning it into a space.
			laRutaDeEjecucion = URLDecoder.decode(laRutaDeEjecucion.replace("+", "%2B"),"utf-8");
		} catch (UnsupportedEncodingException e) {
			// If decoding throws, the trimmed but still-escaped path is returned as it is.
			e.printStackTrace();
		}

		 return laRutaDeEjecucion;
    }
}
