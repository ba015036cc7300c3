// Stand-in for the app's Parse backend: the open-source parse-server on PostgreSQL (start.sh brings
// both up), with the app's cloud functions in cloud.js. It serves /parse, the terms and FAQ pages and
// the offers' images from public/, and at start creates the classes and the Parse config the app
// reads, from data.json.
const path = require('path');

const runDir = process.env.MIVIVIA_RUN_DIR;
// parse-server opens its log files when it is loaded: in the run folder, not here.
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(runDir, 'logs');
const fs = require('fs');
const express = require('express');
const { ParseServer } = require('parse-server');
const Parse = require('parse/node');

const data = require('./data.json');
const strings = fs.readFileSync(path.join(__dirname, '../../src/main/res/values/strings.xml'), 'utf8');
const setting = (name) => strings.match(new RegExp(`name="${name}"[^>]*>([^<]*)<`))[1];

const port = 1337;

const offerFields = { title: 'String', desc: 'String', urlImg: 'String', urlApp: 'String',
  androidPackage: 'String', payout: 'Number', revenueType: 'String', revenueRate: 'String',
  categories: 'String', idx: 'String' };
const userOnly = { get: {}, find: {}, count: {}, create: {}, update: {}, delete: {}, addField: {} };
const signedIn = { ...userOnly, get: { requiresAuthentication: true }, find: { requiresAuthentication: true },
  update: { requiresAuthentication: true } };
const schemas = {
  Offer: { fields: offerFields, clp: userOnly },
  UserPops: { fields: { ...offerFields, user: ['Pointer', '_User'], offer: ['Pointer', 'Offer'], status: 'String',
    status_local: 'String', time_to_expire: 'Number', activityOpened: 'String' }, clp: signedIn },
  Transaction: { fields: { user: ['Pointer', '_User'], action: 'String', payout: 'Number', paid: 'Boolean',
    userPop: ['Pointer', 'UserPops'], deviceId: 'String' }, clp: { ...userOnly, find: { requiresAuthentication: true } } },
  LoginCode: { fields: { phoneNumber: 'String', code: 'String', attempts: 'Number' }, clp: userOnly },
};

async function createSchemas() {
  const existing = (await Parse.Schema.all()).map((schema) => schema.className);
  for (const [className, { fields, clp }] of Object.entries(schemas)) {
    if (existing.includes(className)) continue;
    const schema = new Parse.Schema(className);
    for (const [name, type] of Object.entries(fields)) {
      if (Array.isArray(type)) schema.addPointer(name, type[1]);
      else schema.addField(name, type);
    }
    schema.setCLP(clp);
    await schema.save();
  }
}

async function seed() {
  await createSchemas();
  await Parse.Config.save(data.config);
  if ((await new Parse.Query('Offer').count({ useMasterKey: true })) === 0) {
    await Parse.Object.saveAll(data.offers.map((offer) => new Parse.Object('Offer', offer)), { useMasterKey: true });
  }
}

async function main() {
  const api = new ParseServer({
    appId: setting('parse_application_id'),
    clientKey: setting('parse_client_key'),
    masterKey: data.masterKey,
    masterKeyIps: ['127.0.0.1', '::1'],
    databaseURI: process.env.DATABASE_URI,
    cloud: path.join(__dirname, 'cloud.js'),
    serverURL: `http://127.0.0.1:${port}/parse`,
  });
  await api.start();
  const app = express();
  app.use('/parse', api.app);
  app.use(express.static(path.join(__dirname, 'public')));
  app.listen(port, '127.0.0.1', async () => {
    await seed();
    fs.writeFileSync(path.join(runDir, 'ready'), String(process.pid));
    console.log(`parse-server ready on http://127.0.0.1:${port}/parse`);
  });
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
