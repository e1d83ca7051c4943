/*
 * Builds the home screen of the game library and the account, sign-in, settings and stats dialogs
 * around it. HomeScreen filters Library.all by the search text and the chosen group, splits the
 * matches into one section per LibraryGroup, and lays each section out in rows sized to the screen
 * width; tapping a tile or Surprise Me passes a game id to the open callback. AccountCompactButton
 * reads GamesAccount while composing to choose its icon and menu entries, and opens LoginDialog,
 * StatsDialog or a delete confirmation through its own remembered flags. StatsDialog walks
 * statSpecs, looks up each game's map in GamesAccount.stats by slug, and renders each field
 * through format. SettingsDialog writes each change to SteveStore the moment a control changes.
 */
package com.belsatra.stevesgames.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belsatra.stevesgames.core.GameMoney
import com.belsatra.stevesgames.core.GamesAPIError
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import java.text.NumberFormat
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The list order is the order of the cards in StatsDialog. Each slug is a key into
 * GamesAccount.stats and each field is a key into that game's map; an unknown key shows "—" rather
 * than failing. Sokoban's uniqueLevels and perfectLevels are not read directly, because format
 * counts them from mask entries.
 */
internal val statSpecs = listOf(
    StatSpec("5carddraw", "Video Slots", listOf("totalWagered" to "Wagered", "totalWon" to "Paid out", "netResult" to "Net result", "handsPlayed" to "Hands played", "bestHandPayout" to "Best payout")),
    StatSpec("2048", "2048", listOf("score" to "Best score", "highestTile" to "Highest tile", "gamesPlayed" to "Games played", "gamesWon" to "Games won")),
    StatSpec("reversi", "Reversi", listOf("gamesPlayed" to "Games played", "gamesWon" to "Wins", "gamesLost" to "Losses", "gamesTied" to "Draws", "bestMargin" to "Best margin")),
    StatSpec("sudoku", "Sudoku", listOf("gamesStarted" to "Puzzles started", "gamesCompleted" to "Puzzles completed", "bestTimeSeconds" to "Best time (seconds)", "totalMistakes" to "Mistakes", "totalHints" to "Hints")),
    StatSpec("texas-holdem", "Texas Hold’em", listOf("handsPlayed" to "Hands played", "handsWon" to "Hands won", "moneyNet" to "Net result", "tournamentsCompleted" to "Tournaments completed", "tournamentsWon" to "Tournaments won")),
    StatSpec("superasteroids", "Super Asteroids", listOf("bestLevel" to "Best level", "totalShotsFired" to "Shots fired", "totalHits" to "Hits", "longestGameSeconds" to "Longest run (seconds)", "gamesPlayed" to "Games played")),
    StatSpec("space-invaders", "Space Invaders", listOf("score" to "Best score", "bestWave" to "Best wave", "gamesPlayed" to "Games played")),
    StatSpec("galaga", "Galactic Swarm", listOf("score" to "Best score", "highestStage" to "Highest stage", "gamesPlayed" to "Games played")),
    StatSpec("missile-command", "Missile Command", listOf("score" to "Best score", "bestWave" to "Highest wave", "gamesPlayed" to "Defenses completed", "totalShotsFired" to "Missiles fired", "totalIntercepted" to "Threats intercepted", "bonusCities" to "Bonus cities earned")),
    StatSpec("crowns", "Crowns", listOf("puzzlesSolved" to "Kingdoms completed", "unassistedSolves" to "Without hints", "largestBoard" to "Largest board", "totalHints" to "Hints used", "bestTime6" to "Best 6 × 6 (seconds)", "bestTime7" to "Best 7 × 7 (seconds)", "bestTime8" to "Best 8 × 8 (seconds)", "bestTime9" to "Best 9 × 9 (seconds)", "bestTime10" to "Best 10 × 10 (seconds)")),
    StatSpec("path", "Path", listOf("puzzlesSolved" to "Paths completed", "unassistedSolves" to "Without hints", "largestBoard" to "Largest board", "totalHints" to "Hints used", "bestTime4" to "Best 4 × 4 (seconds)", "bestTime5" to "Best 5 × 5 (seconds)", "bestTime6" to "Best 6 × 6 (seconds)", "bestTime7" to "Best 7 × 7 (seconds)")),
    StatSpec("binary", "Binary", listOf("puzzlesSolved" to "Puzzles completed", "unassistedSolves" to "Without hints", "largestBoard" to "Largest board", "totalHints" to "Hints used", "bestTime4" to "Best 4 × 4 (seconds)", "bestTime6" to "Best 6 × 6 (seconds)", "bestTime8" to "Best 8 × 8 (seconds)")),
    StatSpec("tetris", "Tetris", listOf("score" to "Best score", "bestLines" to "Most lines", "highestLevel" to "Highest level", "gamesPlayed" to "Games played")),
    StatSpec("pacman", "Pac-Man", listOf("score" to "Best score", "highestLevel" to "Highest level", "gamesPlayed" to "Games played")),
    StatSpec("snake", "Snake", listOf("score" to "Best score", "gamesPlayed" to "Games played")),
    StatSpec("sokoban", "Sokoban", listOf("puzzlesSolved" to "Puzzles solved", "uniqueLevels" to "Campaign levels cleared", "perfectLevels" to "Three-star levels", "customSolves" to "Custom puzzles solved", "totalMoves" to "Moves in solved puzzles", "totalPushes" to "Pushes in solved puzzles", "totalHints" to "Hints in solved puzzles"))
)

/** One game's card in the stats dialog: its account slug, title, and (field, label) pairs. */
internal class StatSpec(val slug: String, val title: String, val fields: List<Pair<String, String>>)

/**
 * Owns only view state (dialog flag, query, group filter); the game list is derived from it on
 * every recomposition, so nothing has to be kept in sync.
 */
@Composable
fun HomeScreen(open: (String) -> Unit) {
    var settings by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Null means the All chip is active and no group filter applies.
    var selectedGroup by remember { mutableStateOf<LibraryGroup?>(null) }
    val configuration = LocalConfiguration.current
    val width = configuration.screenWidthDp
    // Breakpoints on the screen width in dp: 400 gives 1 column, 700 gives 2 and 1200 gives 3.
    val columns = if (width >= 1150) 3 else if (width >= 650) 2 else 1
    // Both tests must pass. Changing either the query or the group recomposes and refilters the
    // whole list.
    val games = Library.all.filter { game ->
        val group = selectedGroup == null || game.group == selectedGroup
        // The match ignores case and runs over title and subtitle joined by a space. Only an
        // exactly empty query skips the test, so a query of one space matches every game through
        // that joining space.
        val text = query.isEmpty() || (game.title + " " + game.subtitle).contains(query, true)
        group && text
    }
    val padding = if (width >= 650) 28.dp else 16.dp
    // The theme is passed, not left to the default, so closing Settings redraws the backdrop in
    // the chosen theme (a skipped call keeps the default it read before).
    SteveBackdrop(SteveTheme.current()) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(padding), verticalArrangement = Arrangement.spacedBy(26.dp)) {
            item { header(width, { settings = true }) }
            // The random pick comes from the filtered list, so Surprise Me respects the current
            // search and group. With no matches, randomOrNull gives null and the tap does nothing.
            item { Hero(width >= 650) { games.randomOrNull()?.id?.let(open) } }
            item { search(query) { query = it } }
            item { filters(selectedGroup) { selectedGroup = it } }
            // Sections follow LibraryGroup declaration order. A group with no matching games gets
            // neither a header nor rows.
            for (group in LibraryGroup.entries) {
                val sectionGames = games.filter { it.group == group }
                if (sectionGames.isNotEmpty()) {
                    item { sectionHeader(group, sectionGames) }
                    // Example: 5 games in 2 columns give rows of 2, 2 and 1. The short last row is
                    // padded in gameRow.
                    val rows = sectionGames.chunked(columns)
                    items(rows) { row -> gameRow(row, columns, open) }
                }
            }
            // Shown only when the filters leave nothing, in place of all sections.
            if (games.isEmpty()) item { emptyResults() }
        }
    }
    // The dialog sits outside the backdrop and list. Its flag is cleared only through the onDone
    // callback.
    if (settings) SettingsDialog { settings = false }
}

@Composable
private fun header(width: Int, onSettings: () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    // weight(1f) gives the title whatever width the account button and settings icon leave, and
    // one line keeps the header height fixed.
    Txt("Steve’s Games", if (width >= 650) 30.sp else 24.sp, Color.White, FontWeight.ExtraBold, Modifier.weight(1f), maxLines = 1)
    AccountCompactButton()
    IconButton("⚙", onClick = onSettings)
}

@Composable
private fun search(query: String, change: (String) -> Unit) = OutlinedTextField(
    query, change, Modifier.fillMaxWidth(), placeholder = { Text("Search games") }, leadingIcon = { Text("🔍") }, singleLine = true
)

@Composable
private fun filters(selected: LibraryGroup?, select: (LibraryGroup?) -> Unit) = Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    // The All chip sets the group back to null and leaves the search text as it is.
    FilterChip("All", "✦", selected == null) { select(null) }
    for (group in LibraryGroup.entries) FilterChip(group.title, group.symbol, selected == group) { select(group) }
}

@Composable
private fun sectionHeader(group: LibraryGroup, games: List<LibraryGame>) = Row(verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Txt("${group.symbol}  ${group.title}", 28.sp, Color.White, FontWeight.ExtraBold)
        Txt(group.subtitle, 17.sp, Color.White.copy(alpha = .7f), FontWeight.Medium)
    }
    // Singular only for exactly one game, so a count of 0 would read "0 games".
    Txt(if (games.size == 1) "1 game" else "${games.size} games", 17.sp, SteveColors.mint, FontWeight.SemiBold)
}

@Composable
private fun gameRow(row: List<LibraryGame>, columns: Int, open: (String) -> Unit) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
    for (game in row) Tile(game, Modifier.weight(1f)) { open(game.id) }
    // Fills the missing cells with weighted spacers so a short last row keeps the same tile width
    // as full rows. Example: one game in 3 columns adds 2 spacers, and the tile takes a third of
    // the row.
    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
}

@Composable
private fun emptyResults() = MessageBanner("No games found", "Try another search or choose All.")

/**
 * Shares its name with the material3 FilterChip import. Calls with String arguments resolve here,
 * while SettingsDialog's call starts with a Boolean and resolves to the material3 chip.
 */
@Composable
internal fun FilterChip(label: String, marker: String, active: Boolean, tap: () -> Unit) = Box(
    Modifier.height(50.dp).background(if (active) SteveColors.mint else Color.White.copy(alpha = .09f), CircleShape).clickable(onClick = tap).padding(horizontal = 17.dp),
    contentAlignment = Alignment.Center
) { Txt("$marker  $label", 17.sp, if (active) Color.Black else Color.White, FontWeight.Bold, maxLines = 1) }

@Composable
internal fun Hero(wide: Boolean, surprise: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Color(.09f, .20f, .29f), Color(.15f, .08f, .25f))), RoundedCornerShape(28.dp)).border(BorderStroke(1.dp, SteveColors.mint.copy(alpha = .30f)), RoundedCornerShape(28.dp)).padding(if (wide) 30.dp else 22.dp), Arrangement.spacedBy(14.dp)) {
        Txt(if (wide) "Make time\nfor a great game." else "Steve’s Games", if (wide) 44.sp else 36.sp, Color.White, FontWeight.ExtraBold)
        Txt("New puzzles. Classic favorites.\nYour next obsession is here.", 19.sp, Color.White.copy(alpha = .8f), FontWeight.Medium)
        ArcadeButton("🔀  Surprise Me", Modifier.widthIn(max = 240.dp), SteveColors.mint, true) { surprise() }
    }
}

@Composable
internal fun Tile(game: LibraryGame, modifier: Modifier, tap: () -> Unit) = Column(
    modifier.background(Brush.linearGradient(listOf(game.tint.copy(alpha = .13f), Color.White.copy(alpha = .045f))), RoundedCornerShape(24.dp)).border(BorderStroke(1.dp, game.tint.copy(alpha = .32f)), RoundedCornerShape(24.dp)).clip24().clickable(onClick = tap)
) {
    Box(Modifier.fillMaxWidth().height(150.dp).background(Brush.linearGradient(listOf(game.tint.copy(alpha = .30f), Color(.025f, .04f, .12f)))), contentAlignment = Alignment.Center) { Txt(game.symbol, 78.sp, game.tint, FontWeight.Bold) }
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt(game.title, 24.sp, Color.White, FontWeight.ExtraBold, Modifier.weight(1f))
            // The badge appears only for games flagged isNew and takes the game's tint as its
            // fill.
            if (game.isNew) Txt("NEW", 16.sp, Color.Black, FontWeight.ExtraBold, Modifier.background(game.tint, CircleShape).padding(horizontal = 12.dp, vertical = 7.dp))
        }
        Txt(game.subtitle, 17.sp, Color.White.copy(alpha = .72f), FontWeight.Medium)
        Row(verticalAlignment = Alignment.Top) { Txt("Let’s play", 17.sp, game.tint, FontWeight.Bold, Modifier.weight(1f)); Txt("↗", 17.sp, game.tint, FontWeight.Bold) }
    }
}

private fun Modifier.clip24() = then(Modifier.clip(RoundedCornerShape(24.dp)))

@Composable
fun AccountCompactButton() {
    // Each flag drives one popup or state below. They are remembered per button instance and reset
    // if it leaves composition.
    var menu by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf(false) }
    var stats by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // True while a delete is running. It disables the pill so the menu cannot be reopened
    // mid-request.
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val account = GamesAccount
    Box {
        Row(
            Modifier.height(46.dp).widthIn(max = 230.dp).background(Color.White.copy(alpha = .05f), CircleShape).clickable(enabled = !working) { menu = true }.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Txt(
                when {
                    account.needsLogin -> "⚠"
                    account.identity == null -> "📱"
                    else -> "👤"
                },
                17.sp
            )
            Txt(account.identity?.displayName ?: "Local", 17.sp, SteveColors.mint, FontWeight.SemiBold, maxLines = 1)
        }
        DropdownMenu(menu, { menu = false }) {
            // A disabled item with an empty action, used as a non-interactive header.
            DropdownMenuItem({ accountHeader(account) }, {}, enabled = false)
            DropdownMenuItem({ Text("View stats") }, { menu = false; stats = true })
            // Offered for local play and for a signed-in account that needs login again;
            // localMenuText picks the wording from isLocal.
            if (account.isLocal || account.needsLogin) DropdownMenuItem({ localMenuText(account.isLocal) }, { menu = false; login = true })
            if (!account.isLocal) {
                // Sign-out runs in the composable's scope without setting working, so the pill
                // stays tappable during it.
                DropdownMenuItem({ Text("Sign out") }, { menu = false; scope.launch { signOutAccount(account) } })
                DropdownMenuItem({ Text("Delete account…", color = Color(1f, .42f, .42f)) }, { menu = false; confirm = true })
            }
        }
    }
    if (login) LoginDialog { login = false }
    if (stats) StatsDialog { stats = false }
    if (confirm) AlertDialog(
        { confirm = false },
        confirmButton = { TextButton({ confirm = false; working = true; scope.launch { deleteAccount(account) { working = it } } }) { Text("Delete", color = Color(1f, .42f, .42f)) } },
        dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } },
        title = { Text("Delete this account?") },
        text = { Text("Your account stats, achievements, active games, and settings will be permanently deleted.") }
    )
}

@Composable
private fun accountHeader(account: GamesAccount) = Column {
    Text(account.identity?.displayName ?: "Local play", fontWeight = FontWeight.Bold)
    Text(account.status, fontSize = 13.sp)
}

@Composable
private fun localMenuText(isLocal: Boolean) = Text(if (isLocal) "Sign in…" else "Sign in again…")

/**
 * Signing out means switching the account to local play through playLocally.
 */
private suspend fun signOutAccount(account: GamesAccount) = account.playLocally()

/** A failed delete keeps the account signed in; clearing working lets the menu open again. */
private suspend fun deleteAccount(account: GamesAccount, working: (Boolean) -> Unit) {
    // Only GamesAPIError is caught. Any other exception still passes through finally, so working
    // is cleared before it propagates to the scope.
    try { account.deleteAccount() } catch (error: GamesAPIError) {} finally { working(false) }
}

@Composable
fun LoginDialog(onDone: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        { if (!loading) onDone() },
        confirmButton = { TextButton({ loading = true; error = null; scope.launch { signIn(onDone, email, password, { error = it }) { loading = it } } }, enabled = !loading && email.isNotBlank() && password.isNotEmpty()) { submitLabel(loading) } },
        dismissButton = { TextButton(onDone, enabled = !loading) { Text("Cancel") } },
        title = { Text("Sign in") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Use the same account as games.example.")
            OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            // The error line exists only after a failed attempt and disappears on the next tap of
            // Sign in.
            error?.let { Text(it, color = Color(1f, .4f, .4f)) }
            Text("Your local games stay separate. Signing in does not upload local stats. Account games played offline wait on this device until they can sync to the same account.", fontSize = 13.sp)
        } }
    )
}

/**
 * A failed sign-in shows the error's message in the dialog, which stays open. The sign-in runs to its
 * end although the new account scope disposes this dialog, so login's refresh still sets the status.
 */
private suspend fun signIn(onDone: () -> Unit, email: String, password: String, onError: (String) -> Unit, setLoading: (Boolean) -> Unit) {
    // Only the login call is non-cancellable. onDone runs after it returns normally, so the dialog
    // closes only on success.
    try { withContext(NonCancellable) { GamesAccount.login(email, password) }; onDone() }
    catch (error: GamesAPIError) { onError(error.message ?: "Could not sign in.") }
    finally { setLoading(false) }
}

@Composable
private fun submitLabel(loading: Boolean) = Text(if (loading) "Signing in…" else "Sign in")

@Composable
fun SettingsDialog(onDone: () -> Unit) {
    // A local copy of the theme, so the selected chip updates at once while the choice is also
    // persisted below.
    var theme by remember { mutableStateOf(SteveTheme.current()) }
    // Both switches default to on when no value has been stored under their key.
    var haptics by remember { mutableStateOf(SteveStore.getBool("haptics", true)) }
    var guidance by remember { mutableStateOf(SteveStore.getBool("guide", true)) }
    // Dismissing and Done both just call onDone. There is no cancel, because every change is
    // already saved.
    AlertDialog(onDone, confirmButton = { TextButton(onDone) { Text("Done") } }, title = { Text("Settings") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Theme"); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The theme is stored by its enum name. This call resolves to the material3 FilterChip
            // through its Boolean first argument.
            for (value in SteveTheme.entries) FilterChip(value == theme, { theme = value; SteveStore.setSetting("theme", value.name) }, { themeLabel(value) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Haptic feedback", Modifier.weight(1f)); Switch(haptics, { haptics = it; SteveStore.setBool("haptics", it) }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Show guidance", Modifier.weight(1f)); Switch(guidance, { guidance = it; SteveStore.setBool("guide", it) }) }
        Text("Steve’s Games stores its settings and saved games independently from Mom’s Games.", fontSize = 13.sp)
    } } )
}

@Composable
private fun themeLabel(theme: SteveTheme) = Text(theme.title)

@Composable
fun StatsDialog(onDone: () -> Unit) {
    // Keyed on Unit, so refresh runs once each time the dialog opens, not on recompositions.
    LaunchedEffect(Unit) { GamesAccount.refresh() }
    // Turning off the platform default width lets the Surface below fill the whole screen.
    Dialog(onDone, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color(.04f, .06f, .12f)) {
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { Txt("Your Account Stats", 24.sp, Color.White, FontWeight.ExtraBold, Modifier.weight(1f)); TextButton(onDone) { Text("Done") } }
        // With no stats map at all, a setup message replaces the list. An existing but empty map
        // still lists every card.
        if (GamesAccount.stats == null) Text("Finish the short setup to see your account stats here.")
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(statSpecs) { spec ->
                val map = GamesAccount.stats?.get(spec.slug).orEmpty()
                Column(Modifier.fillMaxWidth().background(Color.White.copy(alpha = .06f), RoundedCornerShape(18.dp)).padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Txt(spec.title, 19.sp, Color.White, FontWeight.ExtraBold)
                    spec.fields.forEach { (field, label) -> Row { Text(label, Modifier.weight(1f), color = Color.White.copy(alpha = .74f), fontSize = 17.sp); Text(format(spec.slug, field, map), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) } }
                }
            }
        }
    }
        }
    }
}

/**
 * Turns one raw stat into display text. Sokoban's level counts are derived from bit masks, money
 * fields are shown as currency, and everything else is shown as a grouped whole number.
 */
internal fun format(game: String, field: String, map: Map<String, Double>): String {
    if (game == "sokoban" && (field == "uniqueLevels" || field == "perfectLevels")) {
        val prefix = if (field == "uniqueLevels") "solvedMask" else "perfectMask"
        // Adds the set bits across four mask entries, prefix0 to prefix3, each truncated to Long
        // first. Example: solvedMask0 = 7.0 (binary 111) with the rest absent gives "3". Absent
        // masks count 0, so these fields never show "—".
        return (0..3).sumOf { (map["$prefix$it"] ?: 0.0).toLong().countOneBits() }.toString()
    }
    // A missing field shows an em dash instead of 0, keeping "never recorded" apart from a real
    // zero.
    val raw = map[field] ?: return "—"
    // Money covers every 5carddraw field except handsPlayed, plus moneyNet in any game. The value
    // is scaled to hundredths and rounded: 12.345 becomes 1234.5 and rounds to 1235 for
    // GameMoney.format.
    return if ((game == "5carddraw" && field != "handsPlayed") || field == "moneyNet") GameMoney.format(Math.round(raw * 100).toInt())
    else NumberFormat.getIntegerInstance().format(raw.toLong())
}
