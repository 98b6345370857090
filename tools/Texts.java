/**
 * The game's texts, written for this project: menu strings 0 to 59, the speakers, and the message
 * sections (0 the level names, 1 to 6 the levels, 7 the story between the episodes, 8 the first
 * episode's briefing, 9 the credits, 10 the story after the last episode: the screen between
 * episodes shows section 7 + setting 5).
 * Resources.java writes them to "/l0" (Spanish) and "/l1" (Italian).
 */
final class Texts {

	/**
	 * Every table here is indexed first by language: 0 is Spanish and 1 is Italian, and each array
	 * holds exactly those two entries in that order. Each title breaks into three parts at the
	 * double bars: the game name, a one-line pitch, and the word for version, with no number in
	 * the string itself. The Unicode escapes keep the Java source plain ASCII while the strings
	 * still hold their accented letters.
	 */
	static final String[] TITLE = {
		"Acen||Aventura de sigilo en seis niveles.||Versi\u00f3n",
		"Acen||Avventura furtiva in sei livelli.||Versione" };

	/**
	 * Each language's help page is one constant built from joined literals, so the joins cost
	 * nothing at run time. Single bars split it into lines. Both versions wrap the same eight key
	 * labels in tilde pairs, sixteen tildes each, so a translation that drops one tilde leaves a
	 * pair unbalanced. The keys named here match the hints in SECTIONS, for example 2 to climb and
	 * 8 to crouch.
	 */
	static final String[] HELP = {
		"Lleva a los h\u00e9roes hasta la salida de cada nivel sin que los guardias acaben con ellos.||"
			+ "~4 y 6~ caminar|~2 y 8~ subir, bajar, agacharse, escaleras, puertas, palancas y ascensores|"
			+ "~5~ atacar o lanzar|~1 y 3~ saltar|~0~ soltar una moneda|~#~ o ~tecla izquierda~ cambiar de h\u00e9roe|"
			+ "~tecla derecha~ pausa||Junto a una trampa aparecen las acciones posibles: 2, 8 o la direcci\u00f3n en que miras.",
		"Porta gli eroi fino all'uscita di ogni livello senza farli catturare dalle guardie.||"
			+ "~4 e 6~ camminare|~2 e 8~ salire, scendere, abbassarsi, scale, porte, leve e ascensori|"
			+ "~5~ attaccare o lanciare|~1 e 3~ saltare|~0~ lasciare una moneta|~#~ o ~tasto sinistro~ cambiare eroe|"
			+ "~tasto destro~ pausa||Vicino a una trappola compaiono le azioni possibili: 2, 8 o la direzione in cui guardi." };

	/**
	 * Both rows hold sixty strings, and each index means the same thing in both languages; index
	 * 42, for example, is "Oro" in each. Some words appear twice at separate indices: yes at 16
	 * and 48, no at 17 and 49, and the language label at 14 and 28. Editing one copy leaves the
	 * other unchanged. A new string has to be appended at the same index in both rows, or every
	 * later index shifts for one language only.
	 */
	static final String[][] MENU = {
		{ "Continuar", "Nueva partida", "Elegir nivel", "R\u00e9cords", "Opciones", "Ayuda", "Acerca de", "Salir",
			"Reanudar", "Reiniciar nivel", "Men\u00fa principal", "Volumen", "Sonido", "Vibraci\u00f3n", "Idioma", "Atr\u00e1s",
			"S\u00ed", "No", "Reintentar", "Saltar", "M\u00ednimo", "Bajo", "Medio", "Alto", "M\u00fasica y efectos",
			"Sin m\u00fasica final", "Apagado", "\u00bfVolver al men\u00fa principal? Se perder\u00e1 lo jugado en este nivel.", "Idioma",
			"\u00bfQuieres seguir jugando?", "Un mu\u00f1eco de cuerda estall\u00f3 y dio la alarma. La misi\u00f3n ha fracasado.",
			"\u00a1Nuevo r\u00e9cord!", "\u00bfEmpezar una partida nueva? Se borrar\u00e1 tu avance.", "Nivel superado", "Enemigos",
			"Bot\u00edn", "Objetos", "Tiempo", "Total", "Ninguna", "Bronce", "Plata", "Oro", "Puntuaci\u00f3n final",
			"\u00a1Enhorabuena!", "Men\u00fa", "Misi\u00f3n:", "Los h\u00e9roes no pueden seguir. \u00bfLo intentas otra vez?", "S\u00ed",
			"No", "\u00a1Episodio completado!", "Comienza un nuevo episodio.", "\u00a1Has completado todos los episodios!",
			"Nivel", "Juego", "La aventura ha terminado. \u00a1Gracias por jugar!", "Silencio",
			"M\u00e1s juegos", "\u00bfSalir del juego?", "Elegir" },
		{ "Continua", "Nuova partita", "Scegli livello", "Record", "Opzioni", "Aiuto", "Informazioni", "Esci", "Riprendi",
			"Ricomincia livello", "Menu principale", "Volume", "Suono", "Vibrazione", "Lingua", "Indietro", "S\u00ec", "No",
			"Riprova", "Salta", "Minimo", "Basso", "Medio", "Alto", "Musica ed effetti", "Senza musica finale", "Spento",
			"Tornare al menu principale? Il livello andr\u00e0 perso.", "Lingua", "Vuoi continuare a giocare?",
			"Un pupazzo a molla \u00e8 esploso e ha dato l'allarme. La missione \u00e8 fallita.", "Nuovo record!",
			"Iniziare una nuova partita? I progressi saranno cancellati.", "Livello superato", "Nemici", "Bottino",
			"Oggetti", "Tempo", "Totale", "Nessuna", "Bronzo", "Argento", "Oro", "Punteggio finale",
			"Complimenti!", "Menu", "Missione:", "Gli eroi non possono proseguire. Vuoi riprovare?", "S\u00ec", "No",
			"Episodio completato!", "Inizia un nuovo episodio.", "Hai completato tutti gli episodi!",
			"Livello", "Gioco", "L'avventura \u00e8 finita. Grazie per aver giocato!", "Silenzio",
			"Altri giochi", "Uscire dal gioco?", "Scegli" } };

	/**
	 * Five names per language, in the same order in both rows. Index 4 is the narrator, whose
	 * label is translated, while the four hero names stay the same apart from the accent dropped
	 * from Darío in Italian.
	 */
	static final String[][] SPEAKERS = {
		{ "Ana", "Bruno", "Cira", "Dar\u00edo", "Narrador" },
		{ "Ana", "Bruno", "Cira", "Dario", "Narratore" } };

	/**
	 * Indexed as [language][section][message], with eleven sections per language. The message
	 * counts match between the two languages section by section. Section 0 has six names, one for
	 * each level. Sections 1 to 6 hold 7, 5, 3, 3, 3 and 3 messages. Section 7 has one message,
	 * section 8 has three (episode label, title and goal), and sections 9 and 10 have one each.
	 * The credits string uses the same bar separators as TITLE. An edit that adds or removes a
	 * message in only one language makes that section's indices disagree between the two
	 * languages.
	 */
	static final String[][][] SECTIONS = {
		{
			{ "El patio", "Los almacenes", "La torre", "Las cloacas", "El taller", "El sal\u00f3n del trono" },
			{ "Bienvenida al patio, Ana. Usa 4 y 6 para caminar y 2 para trepar a los muros bajos.",
				"Aqu\u00ed guardo lo que he aprendido. Si caes, volver\u00e1s a este punto.",
				"Una trampa. Ac\u00e9rcate y elige qu\u00e9 hacer con ella: las pistas aparecen sobre ti.",
				"\u00bfCoges el atajo por la puerta? Responde con las teclas de abajo.",
				"Ponte en la puerta y pulsa 2 para cruzarla.",
				"El guardia te ha visto. L\u00e1nzale algo con 5 o esc\u00f3ndete agachada con 8.",
				"La salida est\u00e1 abierta. \u00a1Adelante!" },
			{ "Bruno se une a ti. Cambia de h\u00e9roe con la tecla # y los dem\u00e1s te seguir\u00e1n.",
				"Sube por la escalera con 2 y baja con 8.",
				"Esta palanca abre la trampa del fondo. Ac\u00e9rcate y pulsa 2.",
				"Un mu\u00f1eco de cuerda. No dejes que llegue a explotar cerca de ti.",
				"Ya queda poco. La salida est\u00e1 al otro lado del almac\u00e9n." },
			{ "La torre tiene un ascensor. Ponte sobre la plataforma y pulsa 2 o 8.",
				"Arriba est\u00e1 la salida. Corre antes de que se acabe el tiempo.",
				"\u00a1Lo habeis logrado!" },
			{ "Las cloacas huelen fatal. Ten cuidado con los guardias del t\u00fanel.",
				"Recoge la gema: sirve para tender trampas lentas.",
				"La puerta conduce al otro extremo del t\u00fanel." },
			{ "En el taller todo hace ruido. Cada paso puede alertar a los guardias.",
				"Esa m\u00e1quina explotar\u00e1 si la activas. \u00a1Al\u00e9jate!",
				"El camino sigue hacia la derecha." },
			{ "El sal\u00f3n del trono. Aqu\u00ed termina todo.",
				"El rey de los guardias ha ca\u00eddo. El reino vuelve a ser libre.",
				"Fin de la aventura." },
			{ "Los h\u00e9roes dejan atr\u00e1s la ciudad y bajan a las cloacas. All\u00ed les espera el camino hacia el sal\u00f3n del trono." },
			{ "Episodio 1", "La ciudad de los guardias", "Cruza el patio, los almacenes y la torre sin que te atrapen." },
			{ "Acen|Dise\u00f1o, programaci\u00f3n y textos: el equipo de Acen||Im\u00e1genes provisionales||Gracias por jugar" },
			{ "Con el reino libre, los h\u00e9roes descansan. Pero se cuenta que quedan guardias en otras tierras..." } },
		{
			{ "Il cortile", "I magazzini", "La torre", "Le fogne", "L'officina", "La sala del trono" },
			{ "Benvenuta nel cortile, Ana. Usa 4 e 6 per camminare e 2 per salire sui muri bassi.",
				"Qui tengo il punto raggiunto. Se cadi, ripartirai da qui.",
				"Una trappola. Avvicinati e scegli cosa farne: i suggerimenti compaiono sopra di te.",
				"Prendi la scorciatoia dalla porta? Rispondi con i tasti in basso.",
				"Mettiti sulla porta e premi 2 per attraversarla.",
				"La guardia ti ha vista. Lanciale qualcosa con 5 o nasconditi abbassandoti con 8.",
				"L'uscita \u00e8 aperta. Avanti!" },
			{ "Bruno si unisce a te. Cambia eroe con il tasto # e gli altri ti seguiranno.",
				"Sali la scala con 2 e scendi con 8.",
				"Questa leva apre la trappola in fondo. Avvicinati e premi 2.",
				"Un pupazzo a molla. Non lasciarlo esplodere vicino a te.",
				"Manca poco. L'uscita \u00e8 dall'altra parte del magazzino." },
			{ "La torre ha un ascensore. Mettiti sulla piattaforma e premi 2 o 8.",
				"In alto c'\u00e8 l'uscita. Corri prima che finisca il tempo.",
				"Ce l'avete fatta!" },
			{ "Le fogne hanno un odore terribile. Attenti alle guardie del tunnel.",
				"Raccogli la gemma: serve per tendere trappole lente.",
				"La porta porta all'altra estremit\u00e0 del tunnel." },
			{ "Nell'officina tutto fa rumore. Ogni passo pu\u00f2 allertare le guardie.",
				"Quella macchina esploder\u00e0 se la attivi. Allontanati!",
				"La strada continua verso destra." },
			{ "La sala del trono. Qui finisce tutto.",
				"Il re delle guardie \u00e8 caduto. Il regno \u00e8 di nuovo libero.",
				"Fine dell'avventura." },
			{ "Gli eroi lasciano la citt\u00e0 e scendono nelle fogne. L\u00ec li attende la strada per la sala del trono." },
			{ "Episodio 1", "La citt\u00e0 delle guardie", "Attraversa il cortile, i magazzini e la torre senza farti catturare." },
			{ "Acen|Progetto, programmazione e testi: la squadra di Acen||Immagini provvisorie||Grazie per aver giocato" },
			{ "Con il regno libero, gli eroi riposano. Ma si dice che restino guardie in altre terre..." } } };

	// the labels MenuScreen draws before a language is chosen
	static final String FIXED = "Ti\u1ebfp t\u1ee5c Ng\u00f4n ng\u1eef Vietnamese Portuguese BR Greek Italian Spanish 0123456789:.";
}
