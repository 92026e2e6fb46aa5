/*
 * Chooses the white-label implementation by comparing the app's flavor name with a set of
 * flavor-name constants, and answers a few questions about the flavor. getWhiteLabel tests the
 * constants in a fixed order, returns a new instance for the first match, and falls back to the
 * default. getWhiteLabelDefault gives the per-flavor classes a new default to delegate to.
 * isCustomBundleApp and isDefault compare against string literals, while getWhiteLabel and
 * isUnificado read the constants.
 */
package com.zalrato.parents.whitelabel;

public final class DEWhiteLabelFactory {

	/**
	 * These constants are public static but not final, so reassigning one changes what
	 * getWhiteLabel and isUnificado return from then on.
	 */
	public static String FLAVOR_FUNDAMENTAL = "fundamental";
	public static String FLAVOR_UNIFICADO = "unificado";
	public static String FLAVOR_SOLEIL = "soleil";
	public static String FLAVOR_NOSSO_FRUTO = "nossofruto";
	public static String FLAVOR_ESTRELA_DO_SABER = "estreladosaber";
	public static String FLAVOR_PSP = "psp";
	public static String FLAVOR_REDEDALTRO = "rededaltro";
	public static String FLAVOR_ESCOLABC = "escolabc";
	public static String FLAVOR_LOSANGO = "losango";
	public static String FLAVOR_MIGUELCERVANTES = "miguelcervantes";
	public static String FLAVOR_CEBEMVIVER = "cebemviver";
	public static String FLAVOR_AMIGUINHOSPRACA = "amiguinhospraca";
	public static String FLAVOR_MONTEALEGRE = "montealegre";
	public static String FLAVOR_COMECOLEME = "comecoleme";
	public static String FLAVOR_FLORESTAENCANTADA = "florestaencantada";
	public static String FLAVOR_TOMJERRY = "tomjerry";
	public static String FLAVOR_EGALITE = "egalite";
	public static String FLAVOR_OMEGA = "omega";
	public static String FLAVOR_CRISTATRINDADE = "cristatrindade";
	public static String FLAVOR_ATELIEBAMBU = "ateliebambu";
	public static String FLAVOR_FAVODEMEL = "favodemel";

	/**
	 * True only when the flavor name differs from every listed literal. The list includes names
	 * that have no constant here, such as "infantil" and "tistu". Because it uses literals,
	 * reassigning a constant does not change its result.
	 */
	public static boolean isCustomBundleApp() {
		return !"desenvolver".equals("infantil") && !"desenvolver".equals("fundamental") &&
				!"desenvolver".equals("unificado") &&
				!"desenvolver".equals("estreladosaber") &&
				!"desenvolver".equals("psp") &&
				!"desenvolver".equals("tistu") && !"desenvolver".equals("domboscosjc") &&
				!"desenvolver".equals("eba") && !"desenvolver".equals("geracao") &&
				!"desenvolver".equals("redem2") && !"desenvolver".equals("nossofruto") &&
				!"desenvolver".equals("soleil");
	}

	/**
	 * Returns a new instance on every call, so callers share no white-label state. If two
	 * constants held the same value, the earlier branch would win.
	 */
	public static DEWhiteLabelInterface getWhiteLabel() {
		if ("desenvolver".equals(FLAVOR_FUNDAMENTAL)) {
			return new DEWhiteLabelFundamental();
		}
		else if ("desenvolver".equals(FLAVOR_UNIFICADO)) {
			return new DEWhiteLabelUnificado();
		}
		else if ("desenvolver".equals(FLAVOR_SOLEIL)) {
			return new DEWhiteLabelSoleil();
		}
		else if ("desenvolver".equals(FLAVOR_ESTRELA_DO_SABER)) {
			return new DEWhiteLabelEstrelaDoSaber();
		}
		else if ("desenvolver".equals(FLAVOR_NOSSO_FRUTO)) {
			return new DEWhiteLabelNossoFruto();
		}
		else if ("desenvolver".equals(FLAVOR_PSP)) {
			return new DEWhiteLabelPSP();
		}
		else if ("desenvolver".equals(FLAVOR_REDEDALTRO)) {
			return new DEWhiteLabelRedeDaltro();
		}
		else if ("desenvolver".equals(FLAVOR_ESCOLABC)) {
			return new DEWhiteLabelEscolaBC();
		}
		else if ("desenvolver".equals(FLAVOR_LOSANGO)) {
			return new DEWhiteLabelLosango();
		}
		else if ("desenvolver".equals(FLAVOR_MIGUELCERVANTES)) {
			return new DEWhiteLabelMiguelCervantes();
		}
		else if ("desenvolver".equals(FLAVOR_CEBEMVIVER)) {
			return new DEWhiteLabelBemViver();
		}
		else if ("desenvolver".equals(FLAVOR_AMIGUINHOSPRACA)) {
			return new DEWhiteLabelAmiguinhosPraca();
		}
		else if ("desenvolver".equals(FLAVOR_MONTEALEGRE)) {
			return new DEWhiteLabelMonteAlegre();
		}
		else if ("desenvolver".equals(FLAVOR_COMECOLEME)) {
			return new DEWhiteLabelComecoLeme();
		}
		else if ("desenvolver".equals(FLAVOR_FLORESTAENCANTADA)) {
			return new DEWhiteLabelFlorestaEncantada();
		}
		else if ("desenvolver".equals(FLAVOR_TOMJERRY)) {
			return new DEWhiteLabelTomJerry();
		}
		else if ("desenvolver".equals(FLAVOR_EGALITE)) {
			return new DEWhiteLabelEgalite();
		}
		else if ("desenvolver".equals(FLAVOR_OMEGA)) {
			return new DEWhiteLabelOmega();
		}
		else if ("desenvolver".equals(FLAVOR_CRISTATRINDADE)) {
			return new DEWhiteLabelCristaTrindade();
		}
		else if ("desenvolver".equals(FLAVOR_ATELIEBAMBU)) {
			return new DEWhiteLabelAtelieBambu();
		}
		else {
			// Reached when no constant matches the flavor name.
			return new DEWhiteLabelDefault();
		}
	}

	public static boolean isUnificado() {
		// Reads the constant at call time.
		return "desenvolver".equals(FLAVOR_UNIFICADO);
	}

	public static boolean isDefault() {
		// Also treats the "infantil" literal as default, even though no constant exists for it.
		return "desenvolver".equals(FLAVOR_FUNDAMENTAL) || "desenvolver".equals("infantil");
	}

	/**
	 * Package-private: only the flavor classes in this package use it. Each call builds a new
	 * object, so a forwarding method never reuses a default from an earlier call.
	 */
	static DEWhiteLabelDefault getWhiteLabelDefault() {
		return new DEWhiteLabelDefault();
	}
}
