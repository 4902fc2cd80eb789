import com.ibm.team.enterprise.deployment.toolkit.manifest.DeployMVS;

/**
 * Deploys a manifest and prints the record data set's name:
 * java -cp target/classes example/Deploy.java MANIFEST WORKDIR MAPPER [PREFIX]
 */
public class Deploy {

	public static void main(String[] args) throws Exception {
		DeployMVS deployMVS = new DeployMVS(args[0], args[1], args[2], args.length > 3 ? args[3] : null);
		System.out.println(deployMVS.deployArtifacts());
	}
}
