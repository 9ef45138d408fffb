package es.braretro.vec.empresas.receiver;

/**
 * Listener for manage the reception of the OTP containe on the received SMS
 */
public interface OTPListener
{
  public void onOTPReceived(String otp);
}
