# Stand-in for the provider's servers: a proxy on 127.0.0.1 answering the app's HTTP, and its HTTPS
# (CONNECT) over TLS as pastebin.com.
import json, os, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__)) + '/'
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(HERE + 'tls/cert.pem', HERE + 'tls/key.pem')


class Handler(BaseHTTPRequestHandler):

	def do_CONNECT(self):
		self.send_response(200)
		self.end_headers()
		self.connection = tls.wrap_socket(self.connection, server_side=True)
		self.rfile = self.connection.makefile('rb')
		self.wfile = self.connection.makefile('wb')
		self.close_connection = False

	def do_GET(self):
		url = urlparse(self.path)
		if url.path == '/api/expiration':
			users = dict(line.split() for line in open(HERE + 'users.txt'))
			body = users.get(parse_qs(url.query).get('username', [''])[0], 'Authentication failed')
		elif url.path == '/api/app':
			body = json.dumps({'fake': True, 'message': 'This copy is not genuine.'})
		elif url.path == '/raw/BqGuriyk':
			body = open(HERE + 'servers.json').read()
		else:
			return self.send_error(404)
		body = body.encode()
		self.send_response(200)
		self.send_header('Content-Length', len(body))
		self.end_headers()
		self.wfile.write(body)


ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
