/*
 * Checks whether this machine can sign: a connected card reader, a reachable hub URL, and the card
 * middleware library at the path for the operating system. collectRequirements runs these three
 * checks in that order and returns one ValidationResult per check, turning errors inside each
 * check into a failed result. checkAllRequirements folds such a list into one boolean and records
 * it in AppState as the signature status, while allRequirementsMet folds without recording
 * anything. checkEnvironment serves startup: it copies config.properties from the install
 * directory into the public directory when it is absent, then reports whether the PKCS#11 library
 * exists.
 */
package validation;

import Configuracion.ConfigurationRepository;
import Configuracion.UrlNotFoundException;

import cardreader.CardReaderManager;

import hubclient.AppState;

import model.SignatureStatus;

import util.SystemInfo;
import utilidades.UtilidadSistemaOperativo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;

/**
 * Esta clase se encarga de validar los requisitos de instalación del sistema
 */

public class RequirementsValidator {
	
	static final Logger logger = Logger.getLogger(RequirementsValidator.class);
    	
	/**
	 * Set to false at the start of each checkHubConnection and to true only when that check
	 * passes. checkIdProtectVersion compares versions only when this is true, so it depends on the
	 * hub check having run first on the same instance.
	 */
	private boolean hubReachable;
	
	public RequirementsValidator(){
		
	}

	/**
	 * Copies the config file first, then returns true only if the PKCS#11 library file exists for
	 * this operating system; an unrecognized system yields false.
	 */
	public boolean checkEnvironment() throws Exception{
    	
    	this.copyConfigIfMissing();
    	
    	return this.isPkcs11LibraryPresent();
    }
	
	/**
	 * Returns three entries, in the order readers, hub, driver.
	 */
	public ArrayList<ValidationResult> collectRequirements(){
		
		ArrayList<ValidationResult> elResultado = new ArrayList<ValidationResult>();
		
		ValidationResult elResultadoDeValidacion = null;
		
		elResultadoDeValidacion = this.checkCardReaders();
		elResultado.add(elResultadoDeValidacion);
		
		elResultadoDeValidacion = this.checkHubConnection();
		elResultado.add(elResultadoDeValidacion);
		
		elResultadoDeValidacion = this.checkDriverInstalled();
		elResultado.add(elResultadoDeValidacion);
		
		return elResultado;
	}
	
	/**
	 * The driver-only variant, returning a list with a single entry.
	 */
	public ArrayList<ValidationResult> collectDriverRequirements(){
		ArrayList<ValidationResult> elResultado = new ArrayList<ValidationResult>();
		ValidationResult elResultadoDeValidacion = null;
		
		
		elResultadoDeValidacion = this.checkDriverInstalled();
		elResultado.add(elResultadoDeValidacion);
		
		return elResultado;
	}
	
     /**
      * Copies in 1 KB chunks and overwrites any existing destination. A missing source returns
      * false without creating the destination, and an IOException returns false after part of the
      * data may already have been written.
      */
     public boolean copyFile(String archivoOrigen, String archivoDestino){

    	 File origin = new File(archivoOrigen);
    	 File destination = new File(archivoDestino);
         if (origin.exists()) {
            try (InputStream in = new FileInputStream(origin);
                    OutputStream out = new FileOutputStream(destination)) {

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                    }
                    return true;
            }
            catch (IOException ioe) {
                 ioe.printStackTrace();
                 return false;
            }
         }
         return false;
    }
	
	/**
	 * Copies only when the public directory lacks config.properties, so a file already there is
	 * never replaced.
	 */
	private void copyConfigIfMissing(){
		String elNombreDelArchivo = "config.properties";
		File elArchivoConfigEnPublica = new File(UtilidadSistemaOperativo.getPublicDirectory() + File.separator + elNombreDelArchivo);
    	
    	if(!elArchivoConfigEnPublica.exists()){
    		this.copyFile(UtilidadSistemaOperativo.getInstallDirectory() + File.separator + elNombreDelArchivo, UtilidadSistemaOperativo.getPublicDirectory() + File.separator + elNombreDelArchivo);
    	}
	}
	
	
	/**
	 * Valida que el PKCS#11 exista en la ruta por defecto de acuerdo al sistema operativo
	 * @return true si el PKCS#11 existe en el sistema y false si no existe
	 */
	private boolean isPkcs11LibraryPresent(){
		File elComponente = null;
		boolean existeElComponente;
		String elSistemaOperativo = this.getOperatingSystem();
		
		// The operating system is detected by lowercase substrings of os.name: "windows", "linux"
		// or "os x". On Linux, the x64 path is used when the architecture equals amd64 ignoring
		// case, and the x86 path otherwise.
		if(elSistemaOperativo.toLowerCase().contains("windows")){
			elComponente = new File(UtilidadSistemaOperativo.getSystemDirectory() + File.separator + "asepkcs.dll");
		} else if(elSistemaOperativo.toLowerCase().contains("linux")){
			if(UtilidadSistemaOperativo.getArchitecture().equalsIgnoreCase("amd64")){
				elComponente = new File("/usr/lib/x64-athena/libASEP11.so");
			} else {
				elComponente = new File("/usr/lib/x86-athena/libASEP11.so");
			}			
		} else if(elSistemaOperativo.toLowerCase().contains("os x")){
			elComponente = new File("/usr/local/lib/libASEP11.dylib");
		}
		
		// When the file is missing, only Linux and OS X log the expected path; Windows and
		// unrecognized systems log nothing.
		if(elComponente != null && elComponente.exists()){
			existeElComponente = true;
		} else {
			if(elSistemaOperativo.toLowerCase().contains("linux")){
				if(UtilidadSistemaOperativo.getArchitecture().equalsIgnoreCase("amd64")){
					logger.error("No se puede ejecutar el Servicio de Firma Digital porque no se encontró la librería de PKCS#11 en la ruta /usr/lib/x64-athena/libASEP11.so.");
				} else {
					logger.error("No se puede ejecutar el Servicio de Firma Digital porque no se encontró la librería de PKCS#11 en la ruta /usr/lib/x86-athena/libASEP11.so.");
				}
			} else if(elSistemaOperativo.toLowerCase().contains("os x")){
				logger.error("No se puede ejecutar el Servicio de Firma Digital porque no se encontró la librería de PKCS#11 en la ruta /usr/local/lib/libASEP11.dylib.");
			}			
			existeElComponente = false;	
		}		
        return existeElComponente;
	}
	
	private boolean driverExists(String laRutaDelDriver){
		File elComponente = new File(laRutaDelDriver); 
		boolean existeElComponente;
		if(elComponente.exists()){
			existeElComponente = true;
		} else {	
			existeElComponente = false;	
		}		
        return existeElComponente;
	}
	
	private String getOperatingSystem(){
		return System.getProperty("os.name");
	}
	
	/**
	 * Passes when at least one reader counts as connected. Zero readers, or any Throwable from the
	 * reader manager, produce a failed result.
	 */
	private ValidationResult checkCardReaders(){
		
		ValidationResult elResultado = new ValidationResult();
		 
	     try{
	    	 
	    	 CardReaderManager losLectores = CardReaderManager.getInstance();
	    	 int laCantidadDeLectoresConectados = losLectores.countConnectedReaders();
	    	 
  		  	if(laCantidadDeLectoresConectados > 0){
  		  		elResultado.passed = true;
  		  		elResultado.message = "No hay lectores de tarjetas conectados.";
  		  	} else { 
  		  		elResultado.passed = false;
  		  		elResultado.message = "No hay lectores de tarjetas conectados.";
  		  	}
  		  	
   	  } catch (Throwable e) {	
   		  logger.error("HayLectoresConectados:Throwable " + e.toString() + e.getLocalizedMessage());
   	      elResultado.passed = false;
   	      elResultado.message = "No hay lectores de tarjetas conectados.";
   	  }
	   
	         
	 return elResultado;
	}
	
	/**
	 * Passes only if something exists at the given path; File.exists is also true for a directory.
	 */
	private ValidationResult checkDriverAt(String laRutaDelPkcs11){
	
		ValidationResult elResultado = new ValidationResult();
	
	    if(this.driverExists(laRutaDelPkcs11)){
	    	elResultado.passed = true;
	    	elResultado.message = "Driver de la tarjeta encontrado en el sistema";
   	    } else {
   	    	elResultado.passed = false;
   	    	elResultado.message = "Driver de la tarjeta no encontrado en el sistema";
   	    }

	    return elResultado;
	}
	
	/**
	 * Chooses the driver path per operating system the same way isPkcs11LibraryPresent does. An
	 * unsupported system throws inside the try, so, like any other Throwable, it ends up as a
	 * failed result.
	 */
	private ValidationResult checkDriverInstalled(){
		
		ValidationResult elResultado = new ValidationResult();
		
        String elSistemaOperativo = this.getOperatingSystem();
    
        try{
     
	        if(elSistemaOperativo.toLowerCase().contains("windows")){
	        	
	        	elResultado = this.checkDriverAt(UtilidadSistemaOperativo.getSystemDirectory() + File.separator + "asepkcs.dll");
	        	
	        } else if(elSistemaOperativo.toLowerCase().contains("linux")) {
	        	
	        	if(UtilidadSistemaOperativo.getArchitecture().equalsIgnoreCase("amd64")){
	        		elResultado = this.checkDriverAt("/usr/lib/x64-athena/libASEP11.so");
	        	} else {
	        		elResultado = this.checkDriverAt("/usr/lib/x86-athena/libASEP11.so");
	        	}	        	
	        	
	        } else if(elSistemaOperativo.toLowerCase().contains("os x")) {
	        	elResultado = this.checkDriverAt("/usr/local/lib/libASEP11.dylib");
	        } else {
	        	throw new Exception("El sistema operativo no es soportado");
	        }
      
        } catch (Throwable e) {	
	        logger.error("Throwable : Sistema operativo " + elSistemaOperativo + "path " + UtilidadSistemaOperativo.getSystemDirectory() + File.separator + "asepkcs.dll"+ "exception " + e.getMessage());
	    	elResultado.passed = false;
	    	elResultado.message = "Driver de la tarjeta no encontrado en el sistema";
        }  
    
    return elResultado;
        	     	
	}
	
	
	
	/**
	 * Opens an HTTPS connection to the hub URL and passes only when the server answers 403
	 * Forbidden. For example, 403 sets passed and hubReachable to true, while 200 fails. A missing
	 * URL, a non-HTTPS URL (the cast throws) or a connection error also fails.
	 */
	private ValidationResult checkHubConnection(){
		ConfigurationRepository elRepositorio = new ConfigurationRepository();
		ValidationResult elResultado = new ValidationResult();
		this.hubReachable = false;
		
		try {
    		
			String elUrlDelHub = elRepositorio.getHubUrl();
    		
            URL url = new URL(elUrlDelHub);
            HttpsURLConnection  urlConn = (HttpsURLConnection) url.openConnection();

            SSLContext elContextoSSL = SSLContext.getInstance("TLS");
            CaCertTrustManager elCacert = new CaCertTrustManager();
                        
            // Null key managers and a null SecureRandom leave those at their defaults; only the
            // trust decision comes from CaCertTrustManager.
            elContextoSSL.init(null, new TrustManager[] {elCacert.getTrustManager() } , null);

            urlConn.setSSLSocketFactory(elContextoSSL.getSocketFactory());
            urlConn.connect();
            
            if (urlConn.getResponseCode()==HttpsURLConnection.HTTP_FORBIDDEN)
            {
            	elResultado.passed = true;
            	elResultado.message = "No hay conexión con el servicio de Firma Digital.";
            	this.hubReachable = true;
            }else{
            	elResultado.passed = false;
            	elResultado.message = "No hay conexión con el servicio de Firma Digital.";
            }
        } catch (UrlNotFoundException ex) {
	    	  logger.error("UrlNoEncontradaException : " +  ex.getMessage());
	    	  elResultado.passed = false;
	    	  elResultado.message = "No hay conexión con el servicio de Firma Digital.";
        }
        catch(Exception e){
        	logger.error("Exception : " +  e.getMessage());
        	elResultado.passed = false;
	    	elResultado.message = "No hay conexión con el servicio de Firma Digital.";
        }
		
		return elResultado;
	}
	
	
	/**
	 * Stops at the first failure and writes the outcome to AppState: Correcto when all passed,
	 * Fallido otherwise. An empty list counts as all passed. Example: [pass, fail, pass] stops at
	 * the second entry and sets Fallido.
	 */
	public boolean checkAllRequirements(ArrayList<ValidationResult> losRequisitos){

		boolean seCumplenLosRequisitos = true;
		
		for (ValidationResult resultado : losRequisitos) {
			if(!resultado.passed){
				seCumplenLosRequisitos = false;
				break;
			} else {
				seCumplenLosRequisitos = true;
			}
		}
		
		this.updateSignatureState(seCumplenLosRequisitos);

		
		return seCumplenLosRequisitos; 
		
	}
	
	/**
	 * The same fold as checkAllRequirements but without touching AppState; an empty list also
	 * yields true.
	 */
	public boolean allRequirementsMet(ArrayList<ValidationResult> losRequisitos){

		boolean seCumplenLosRequisitos = true;
		
		for (ValidationResult resultado : losRequisitos) {
			if(!resultado.passed){
				seCumplenLosRequisitos = false;
				break;
			} else {
				seCumplenLosRequisitos = true;
			}
		}
		
		return seCumplenLosRequisitos; 
		
	}
	
	
	/**
	 * Starts as passed and checks only on Linux. It reads the required version from
	 * ServiceVersionReader and the installed one from IdProtectVersionChecker, then fails if
	 * VersionRules reports the installed version as outdated. The comparison is skipped unless
	 * hubReachable is true, and an unreadable version or any exception fails the check.
	 */
	private ValidationResult checkIdProtectVersion(){
		ValidationResult elResultado = new ValidationResult();
		elResultado.message = "Los instaladores de firma digital se encuentran desactualizados.";
		elResultado.passed = true;
		
		try{
			String laVersionMinima = "";			
			String laVersionInstalada = "";			
			boolean debeValidarLaVersion = false;
			
			switch (SystemInfo.operatingSystem) {
			case linux:
				debeValidarLaVersion = true;
				ServiceVersionReader elConsultanteDelServicio = new ServiceVersionReader();
				laVersionMinima = elConsultanteDelServicio.getRequiredVersion();
				
				IdProtectVersionChecker elConsultanteDeVersionIDProtect = new IdProtectVersionChecker();
				VersionResult elResultadoVersionIDProtect = elConsultanteDeVersionIDProtect.checkVersion();
				
				if(elResultadoVersionIDProtect.success){
					laVersionInstalada = elResultadoVersionIDProtect.version;
				} else {
					throw new Exception("No fue posible obtener la versión del componente de firma en Linux");
				}
				
				break;
			default:
				break;
			}	
			
			if(debeValidarLaVersion && this.hubReachable){

				VersionRules lasReglasVersionIDProtect = new VersionRules();

				if(lasReglasVersionIDProtect.isOutdated(laVersionInstalada, laVersionMinima)){
					elResultado.passed = false;
				}
    		}
			
		}catch(Exception ex){
			logger.error("ValideQueTengaLaVersionMinimaDelIDProtect: " + ex.getMessage());
			elResultado.passed = false;
		}
		
		return elResultado;
	}
	
	/**
	 * Writes to the shared AppState instance, so the most recent checkAllRequirements call
	 * determines the status that other code reads.
	 */
	private void updateSignatureState(boolean seCumplenLosRequisitos){
		if(seCumplenLosRequisitos){
			AppState.getInstance().signatureStatus = SignatureStatus.Correcto;
		} else {
			AppState.getInstance().signatureStatus = SignatureStatus.Fallido;
		}
		
	}
}
