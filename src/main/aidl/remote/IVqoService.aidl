package remote;

interface IVqoService {
    String executeSupplicantCommand(String command);
    String getDump();
}
