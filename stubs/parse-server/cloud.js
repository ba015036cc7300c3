// Stand-in for the app's Parse backend: its cloud functions, written from the app's calls. There is
// no SMS gateway and no carrier lookup here: sendCode writes the code to the server's log, and new
// users get the carrier from data.json.
const crypto = require('crypto');
const data = require('./data.json');

const STATUSES = ['CREATED', 'CLICKED', 'INSTALLED', 'INSTALLED_USED', 'FINISHED', 'EXPIRED', 'REJECTED', 'FAILED'];
const master = { useMasterKey: true };

function signedInUser(request) {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'invalid session');
  return request.user;
}

function ownedBy(user) {
  const acl = new Parse.ACL();
  acl.setReadAccess(user, true);
  return acl;
}

function transaction(user, fields) {
  const row = new Parse.Object('Transaction', { user, ...fields });
  row.setACL(ownedBy(user));
  return row;
}

async function balanceOf(user) {
  const rows = await new Parse.Query('Transaction').equalTo('user', user).findAll(master);
  const sum = rows.reduce((total, row) => total + (row.get('payout') || 0), 0);
  return Math.round(sum * 100) / 100;
}

function loginCode(phoneNumber) {
  return new Parse.Query('LoginCode').equalTo('phoneNumber', phoneNumber).first(master);
}

Parse.Cloud.define('sendCode', async (request) => {
  const phoneNumber = String(request.params.phoneNumber || '');
  if (!/^\d{10,11}$/.test(phoneNumber)) throw new Error('invalid phone number');
  const entry = (await loginCode(phoneNumber)) || new Parse.Object('LoginCode', { phoneNumber });
  entry.setACL(new Parse.ACL());
  entry.set('code', String(crypto.randomInt(1000, 10000)));
  entry.set('attempts', 0);
  await entry.save(null, master);
  console.log(`sendCode: ${entry.get('code')} for ${phoneNumber}`);
  return 'sent';
});

Parse.Cloud.define('logIn', async (request) => {
  const phoneNumber = String(request.params.phoneNumber || '');
  const entry = await loginCode(phoneNumber);
  if (!entry || !entry.get('code')) throw new Error('no code sent to this number');
  if (entry.get('code') !== String(request.params.codeEntry)) {
    entry.increment('attempts');
    const limitReached = entry.get('attempts') >= data.maxWrongCodes;
    if (limitReached) entry.unset('code');
    await entry.save(null, master);
    throw new Error(limitReached ? 'max login attempts reached' : 'invalid code');
  }
  entry.unset('code');
  await entry.save(null, master);

  const password = crypto.randomBytes(24).toString('hex');
  let user = await new Parse.Query(Parse.User).equalTo('username', phoneNumber).first(master);
  if (!user) {
    user = new Parse.User({ username: phoneNumber, carrier: data.carrier });
  }
  user.set('password', password);
  await user.save(null, master);
  return (await Parse.User.logIn(phoneNumber, password)).getSessionToken();
});

Parse.Cloud.define('calculateBalance', async (request) => balanceOf(signedInUser(request)));

Parse.Cloud.define('fetchPop', async (request) => {
  const user = signedInUser(request);
  if (data.blacklistedPhoneNumbers.includes(user.get('username'))) {
    throw new Error(`special message: ${data.blockedMessage}`);
  }
  let blacklist = [];
  try {
    blacklist = JSON.parse(request.params.blacklist || '[]');
  } catch (error) {
    blacklist = [];
  }
  const held = await new Parse.Query('UserPops').equalTo('user', user).findAll(master);
  const heldOffers = held.map((pop) => pop.get('offer').id);
  const offers = await new Parse.Query('Offer').ascending('idx').limit(1000).find(master);
  const offer = offers.find((candidate) => !heldOffers.includes(candidate.id)
    && !blacklist.includes(candidate.get('androidPackage')));
  if (!offer) throw new Error('no new pop');

  const pop = new Parse.Object('UserPops', { user: Parse.User.createWithoutData(user.id),
    offer: Parse.Object.extend('Offer').createWithoutData(offer.id), status: 'CREATED' });
  for (const field of ['title', 'desc', 'urlImg', 'urlApp', 'androidPackage', 'payout', 'revenueType',
    'revenueRate', 'categories', 'idx']) {
    pop.set(field, offer.get(field));
  }
  const acl = ownedBy(user);
  acl.setWriteAccess(user, true);
  pop.setACL(acl);
  await pop.save(null, master);
  return JSON.stringify(pop.toJSON());
});

Parse.Cloud.define('changeUserPopState', async (request) => {
  const user = signedInUser(request);
  const newState = String(request.params.newstate);
  if (!STATUSES.includes(newState)) throw new Error(`unknown state ${newState}`);
  const pop = await new Parse.Query('UserPops').equalTo('user', user).get(String(request.params.userpopid), master);
  if (pop.get('status') === 'FINISHED') return 'FINISHED';
  if (newState === 'INSTALLED_USED') {
    pop.set('status', 'FINISHED');
    pop.set('activityOpened', 'OPENED');
    await pop.save(null, master);
    await transaction(user, { action: 'INSTALLED', payout: pop.get('payout'), userPop: pop }).save(null, master);
  } else {
    pop.set('status', newState);
    await pop.save(null, master);
  }
  return pop.get('status');
});

Parse.Cloud.define('redeem', async (request) => {
  const user = signedInUser(request);
  if (data.blacklistedPhoneNumbers.includes(user.get('username'))) throw new Error('blacklisted phone number');
  const value = Number(request.params.value);
  const values = data.config.rechargeValues[user.get('carrier')] || [];
  if (!values.includes(value)) throw new Error(`no recharge of ${value} for this carrier`);
  if (value > await balanceOf(user)) throw new Error('balance too low');
  await transaction(user, { action: 'REDEEMED', payout: -value, paid: false,
    deviceId: String(request.params.deviceId || '') }).save(null, master);
  return 'redeemed';
});

// A user first saved with the objectId of the user who shared: both get the referral payout.
Parse.Cloud.afterSave(Parse.User, async (request) => {
  const code = request.object.get('referrerCode');
  const before = request.original && request.original.get('referrerCode');
  if (!code || before || code === request.object.id) return;
  const sharer = await new Parse.Query(Parse.User).get(code, master).catch(() => null);
  if (!sharer) return;
  const payout = data.config.referrerPayout;
  await Parse.Object.saveAll([
    transaction(sharer, { action: 'REFERRERED', payout }),
    transaction(request.object, { action: 'REFERRED', payout }),
  ], master);
});
