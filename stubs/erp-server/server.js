// Stand-in for the ERP server (a server that commands other machines; it is not rebuilt here).
// Listens at the port of `url` in sic7.properties (working directory) or the first argument.
// Each line of standard input (or of the file named by the second argument) is a JSON object,
// emitted as `enviaDados` to every client; lines read before any client connects wait for the first.
// Prints what the clients emit, and answers the POST of `urlIntegracao` by printing the form.
const fs = require('fs');
const http = require('http');
const readline = require('readline');
const { Server } = require('socket.io');

let porta = process.argv[2];
if (!porta) {
    const url = fs.readFileSync('sic7.properties', 'utf8').match(/^url=(.*)$/m)[1];
    porta = new URL(url.trim()).port;
}

const servidor = http.createServer((req, res) => {
    let corpo = '';
    req.on('data', (parte) => corpo += parte);
    req.on('end', () => {
        console.log('POST ' + req.url + ' ' + JSON.stringify(Object.fromEntries(new URLSearchParams(corpo))));
        res.end('OK');
    });
});
const io = new Server(servidor);
const pendentes = [];

io.on('connection', (socket) => {
    console.log('conectado ' + socket.id);
    socket.onAny((evento, ...args) => console.log('recebido ' + evento + ' ' + JSON.stringify(args)));
    socket.on('disconnect', () => console.log('desconectado ' + socket.id));
    while (pendentes.length > 0) {
        enviar(pendentes.shift());
    }
});

function enviar(linha) {
    if (io.engine.clientsCount === 0) {
        pendentes.push(linha);
        return;
    }
    io.emit('enviaDados', JSON.parse(linha));
    console.log('enviado ' + linha);
}

const entrada = process.argv[3] ? fs.createReadStream(process.argv[3]) : process.stdin;
readline.createInterface({ input: entrada }).on('line', (linha) => {
    if (linha.trim() !== '') {
        enviar(linha);
    }
});

servidor.listen(porta, '127.0.0.1', () => console.log('ouvindo ' + porta));
