<?php
// STAND-IN for the app's own server (api.php), which is not in this repository: a small working
// replacement for PHP's built-in server. Start: php -S 127.0.0.1:8080 stubs/api.php
// Make an account: php stubs/api.php crea UTENTE PASSWORD
// State is one JSON file, APPUNTI_DATI (default: appunti-dati.json in the system's temp folder).
// It keeps only what the app sends: items stay ciphertext; the password is checked through the
// auth value that Cifratura derives, and the data key is kept wrapped.

class Errore extends Exception {
    public $stato; public $extra;
    function __construct($stato, $messaggio, $extra = []) { parent::__construct($messaggio); $this->stato = $stato; $this->extra = $extra; }
}

// Legge lo stato sotto lucchetto, lo passa a $lavoro e lo riscrive solo se $lavoro riesce.
function conservafnz($lavoro) {
    $f = fopen(getenv('APPUNTI_DATI') ?: sys_get_temp_dir() . '/appunti-dati.json', 'c+');
    flock($f, LOCK_EX);
    try {
        $stato = json_decode(stream_get_contents($f), true) ?: ['utenti' => [], 'gettoni' => []];
        $risultato = $lavoro($stato);
        ftruncate($f, 0); rewind($f); fwrite($f, json_encode($stato)); fflush($f);
        return $risultato;
    } finally { flock($f, LOCK_UN); fclose($f); }
}

// AES-GCM come Cifratura.cifrafnz: Base64 di IV (12 byte) + cifrato + tag.
function cifrafnz($chiave, $dati) {
    $iv = random_bytes(12);
    $cifrato = openssl_encrypt($dati, 'aes-256-gcm', $chiave, OPENSSL_RAW_DATA, $iv, $tag);
    return base64_encode($iv . $cifrato . $tag);
}

function base32fnz($byte) {
    $alfabeto = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567'; $bit = ''; $testo = '';
    foreach (str_split($byte) as $c) $bit .= str_pad(decbin(ord($c)), 8, '0', STR_PAD_LEFT);
    foreach (str_split($bit, 5) as $gruppo) $testo .= $alfabeto[bindec(str_pad($gruppo, 5, '0'))];
    return $testo;
}

function debase32fnz($testo) {
    $bit = ''; $byte = '';
    foreach (str_split(strtoupper($testo)) as $c) $bit .= str_pad(decbin(strpos('ABCDEFGHIJKLMNOPQRSTUVWXYZ234567', $c)), 5, '0', STR_PAD_LEFT);
    foreach (str_split($bit, 8) as $gruppo) if (strlen($gruppo) == 8) $byte .= chr(bindec($gruppo));
    return $byte;
}

// TOTP (RFC 6238): HMAC-SHA1, passo di 30 secondi, 6 cifre; vale anche il passo prima e dopo.
function totpvalidofnz($segreto, $codice) {
    for ($passo = -1; $passo <= 1; $passo++) {
        $h = hash_hmac('sha1', pack('J', intdiv(time(), 30) + $passo), debase32fnz($segreto), true);
        $n = (unpack('N', substr($h, ord($h[19]) & 0xf, 4))[1] & 0x7fffffff) % 1000000;
        if ($segreto !== '' && hash_equals(str_pad($n, 6, '0', STR_PAD_LEFT), $codice)) return true;
    }
    return false;
}

// Codice dell'app, oppure un codice di recupero, che vale una volta sola.
function codicevalidofnz(&$u, $codice) {
    if (totpvalidofnz($u['totp'], $codice)) return true;
    $k = array_search(hash('sha256', $codice), $u['recupero'], true);
    if ($k === false) return false;
    array_splice($u['recupero'], $k, 1);
    return true;
}

function controllaauthfnz($u, $auth, $messaggio = 'Password errata.') {
    if (!hash_equals($u['auth'], hash('sha256', (string) $auth))) throw new Errore(403, $messaggio);
}

// Oltre maxvalori voci non extra, le piu' vecchie se ne vanno.
function potafnz(&$u) {
    usort($u['elementi'], function ($a, $b) { return $b['creato'] <=> $a['creato']; });
    $normali = 0;
    $u['elementi'] = array_values(array_filter($u['elementi'], function ($e) use (&$normali, $u) {
        return $e['extra'] == 1 || ++$normali <= $u['maxvalori'];
    }));
}

function cercafnz(&$u, $id) {
    foreach ($u['elementi'] as $k => $e) if ($e['id'] === $id) return $k;
    throw new Errore(404, 'Elemento non trovato.');
}

function accessofnz(&$s, $in) {
    $nome = (string) ($in['utente'] ?? '');
    if (!isset($s['utenti'][$nome])) throw new Errore(403, 'Utente o password errati.');
    $u = &$s['utenti'][$nome];
    if (($in['azione'] ?? '') === 'accessoprepara') return ['sale' => $u['sale'], 'iterazioni' => $u['iterazioni']];
    controllaauthfnz($u, $in['auth'] ?? '', 'Utente o password errati.');
    $risposta = [];
    if ($u['totp'] !== '') {
        $fidato = (string) ($in['fidato'] ?? '');
        $trovato = false;
        if ($fidato !== '') foreach ($u['fidati'] as &$d) if (hash_equals($d['gettone'], hash('sha256', $fidato))) { $d['ultimouso'] = time(); $trovato = true; }
        unset($d);
        $codice = (string) ($in['codice'] ?? '');
        if (!$trovato) {
            if (!codicevalidofnz($u, $codice)) throw new Errore(403, $codice === '' ? 'Inserisci il codice di verifica.' : 'Codice non valido.', ['codice' => true]);
            if (!empty($in['ricorda'])) {
                $risposta['fidato'] = bin2hex(random_bytes(32));
                $u['fidati'][] = ['id' => bin2hex(random_bytes(8)), 'etichetta' => ($in['etichetta'] ?? '') ?: 'Dispositivo',
                    'gettone' => hash('sha256', $risposta['fidato']), 'ultimouso' => time()];
            }
        }
    }
    $token = bin2hex(random_bytes(32));
    $s['gettoni'][$token] = $nome;
    return $risposta + ['token' => $token, 'chiavecifrata' => $u['chiavecifrata'], 'ruolo' => $u['ruolo'],
        'maxvalori' => $u['maxvalori'], 'salvasensibili' => $u['salvasensibili'], 'totpattivo' => $u['totp'] !== '',
        'limiteextra' => $u['limiteextra']];
}

function azionefnz(&$s, $in, $token) {
    $azione = $in['azione'] ?? '';
    if ($azione === 'accessoprepara' || $azione === 'accesso') return accessofnz($s, $in);
    $nome = $s['gettoni'][$token] ?? null;
    if ($token === '' || $nome === null || !isset($s['utenti'][$nome])) throw new Errore(401, 'Sessione scaduta.');
    $u = &$s['utenti'][$nome];
    switch ($azione) {
        case 'indice':
            potafnz($u);
            return ['elementi' => array_map(function ($e) { return ['id' => $e['id'], 'extra' => $e['extra']]; }, $u['elementi'])];
        case 'leggi':
            $ids = $in['ids'] ?? [];
            return ['elementi' => array_values(array_filter($u['elementi'], function ($e) use ($ids) { return in_array($e['id'], $ids, true); }))];
        case 'aggiungi':
            $id = (string) ($in['id'] ?? '');
            if (!preg_match('/^[0-9a-f]{32}$/', $id) || !is_string($in['cifrato'] ?? null)) throw new Errore(400, 'Elemento non valido.');
            foreach ($u['elementi'] as $e) if ($e['id'] === $id) throw new Errore(409, 'Elemento gia presente.');
            $u['elementi'][] = ['id' => $id, 'creato' => (int) round(microtime(true) * 1000), 'cifrato' => $in['cifrato'], 'extra' => 0];
            potafnz($u);
            return [];
        case 'extra':
            $k = cercafnz($u, (string) ($in['id'] ?? ''));
            $extra = (int) ($in['extra'] ?? 0) == 1 ? 1 : 0;
            if ($extra == 1 && $u['elementi'][$k]['extra'] == 0
                && count(array_filter($u['elementi'], function ($e) { return $e['extra'] == 1; })) >= $u['limiteextra']) {
                if (($in['sostituisci'] ?? '') === '') throw new Errore(409, 'Lista degli extra piena.', ['pieno' => true]);
                $u['elementi'][cercafnz($u, (string) $in['sostituisci'])]['extra'] = 0;
            }
            $u['elementi'][$k]['extra'] = $extra;
            potafnz($u);
            return [];
        case 'elimina':
            array_splice($u['elementi'], cercafnz($u, (string) ($in['id'] ?? '')), 1);
            return [];
        case 'salvaimpostazioni':
            $u['maxvalori'] = max(1, min(20, (int) ($in['maxvalori'] ?? 20)));
            $u['salvasensibili'] = (int) ($in['salvasensibili'] ?? 0) == 1 ? 1 : 0;
            potafnz($u);
            return ['maxvalori' => $u['maxvalori'], 'salvasensibili' => $u['salvasensibili']];
        case 'cambiapassword':
            controllaauthfnz($u, $in['auth'] ?? '');
            $u['sale'] = (string) $in['nuovosale']; $u['iterazioni'] = (int) $in['iterazioni'];
            $u['auth'] = hash('sha256', (string) $in['nuovaauth']); $u['chiavecifrata'] = (string) $in['chiavecifrata'];
            return [];
        case 'eliminaaccount':
            controllaauthfnz($u, $in['auth'] ?? '');
            unset($s['utenti'][$nome]);
            $s['gettoni'] = array_filter($s['gettoni'], function ($n) use ($nome) { return $n !== $nome; });
            return [];
        case 'duefattoriprepara':
            $u['totpnuovo'] = base32fnz(random_bytes(20));
            return ['segreto' => $u['totpnuovo']];
        case 'duefattoriattiva':
            if (!totpvalidofnz($u['totpnuovo'], (string) ($in['codice'] ?? ''))) throw new Errore(403, 'Codice non valido.');
            $u['totp'] = $u['totpnuovo']; $u['totpnuovo'] = '';
            $recupero = [];
            for ($i = 0; $i < 8; $i++) $recupero[] = bin2hex(random_bytes(5));
            $u['recupero'] = array_map(function ($c) { return hash('sha256', $c); }, $recupero);
            return ['recupero' => $recupero];
        case 'duefattoridisattiva':
            if ($u['totp'] === '') throw new Errore(400, 'La verifica in due passaggi non e attiva.');
            if (!codicevalidofnz($u, (string) ($in['codice'] ?? ''))) throw new Errore(403, 'Codice non valido.');
            $u['totp'] = ''; $u['recupero'] = [];
            return [];
        case 'fidatielenco':
            return ['dispositivi' => array_map(function ($d) { return ['id' => $d['id'], 'etichetta' => $d['etichetta'], 'ultimouso' => $d['ultimouso']]; }, $u['fidati'])];
        case 'fidatielimina':
            $id = (string) ($in['id'] ?? '');
            $prima = count($u['fidati']);
            $u['fidati'] = $id === 'tutti' ? [] : array_values(array_filter($u['fidati'], function ($d) use ($id) { return $d['id'] !== $id; }));
            if ($id !== 'tutti' && count($u['fidati']) == $prima) throw new Errore(404, 'Dispositivo non trovato.');
            return [];
    }
    throw new Errore(400, 'Azione sconosciuta.');
}

if (PHP_SAPI === 'cli') {
    if (($argv[1] ?? '') !== 'crea' || count($argv) < 4) { fwrite(STDERR, "uso: php stubs/api.php crea UTENTE PASSWORD\n"); exit(2); }
    conservafnz(function (&$s) use ($argv) {
        if (isset($s['utenti'][$argv[2]])) { fwrite(STDERR, "utente gia presente\n"); exit(1); }
        $sale = random_bytes(16); $iterazioni = 100000;
        $derivata = hash_pbkdf2('sha256', $argv[3], $sale, $iterazioni, 64, true);
        $s['utenti'][$argv[2]] = ['sale' => base64_encode($sale), 'iterazioni' => $iterazioni,
            'auth' => hash('sha256', base64_encode(substr($derivata, 32))),
            'chiavecifrata' => cifrafnz(substr($derivata, 0, 32), random_bytes(32)),
            'ruolo' => 'utente', 'maxvalori' => 20, 'salvasensibili' => 0, 'limiteextra' => 10,
            'totp' => '', 'totpnuovo' => '', 'recupero' => [], 'fidati' => [], 'elementi' => []];
    });
    echo "Account creato: {$argv[2]}\n";
    exit(0);
}

header('Content-Type: application/json');
$ingresso = json_decode(file_get_contents('php://input'), true);
try {
    if (!is_array($ingresso)) throw new Errore(400, 'Richiesta non valida.');
    $token = (string) ($_SERVER['HTTP_X_APPUNTI_TOKEN'] ?? '');
    $risposta = conservafnz(function (&$s) use ($ingresso, $token) { return azionefnz($s, $ingresso, $token); });
    echo json_encode(['ok' => true] + $risposta);
} catch (Errore $e) {
    http_response_code($e->stato);
    echo json_encode(['ok' => false, 'errore' => $e->getMessage()] + $e->extra);
}
