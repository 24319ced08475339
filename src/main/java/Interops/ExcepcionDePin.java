package Interops;

/**
 * Falla al usar la tarjeta con el PIN del suscriptor. El motivo distingue un PIN incorrecto, un
 * PIN bloqueado y cualquier otra falla.
 */
public class ExcepcionDePin extends Exception {

    public enum Motivo { PinIncorrecto, PinBloqueado, Otro }

    private final Motivo elMotivo;

    public ExcepcionDePin(Motivo elMotivo, String elMensaje) {
        super(elMensaje);
        this.elMotivo = elMotivo;
    }

    public Motivo obtengaElMotivo() {
        return elMotivo;
    }
}
