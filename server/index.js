// The app's backend: parse-server on the local PostgreSQL, on 127.0.0.1 only.
// The app points at it through the string parse_server_url; start.sh starts both.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = 1337;

ParseServer.startApp({
  appId: 'shady',
  clientKey: 'shady-client-key',
  masterKey: 'shady-master-key',
  databaseURI: 'postgres://postgres@127.0.0.1:54329/shady',
  serverURL: `http://127.0.0.1:${port}/parse`,
  mountPath: '/parse',
  host: '127.0.0.1',
  port,
  filesAdapter: new FSFilesAdapter(),
  // The app finds other users by username and by phone.
  enforcePrivateUsers: false,
  // The app's first saves create its classes Messages and Relations.
  allowClientClassCreation: true,
});
