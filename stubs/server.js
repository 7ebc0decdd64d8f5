// Stand-in for the pizzeria's web site API that the Android app calls, which can't be had here.
// A small working replacement, not the real site: the catalogue, promotions, promo codes and opening
// hours come from menu.json; customers, sessions and orders live in memory until it stops.
// Start: node stubs/server.js (PORT, default 8080; API_SECRET guards mobile-config when set;
// STRIPE_PK is the publishable key handed to the app, a test key by default, empty for pay at pickup).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const menu = JSON.parse(fs.readFileSync(path.join(__dirname, 'menu.json'), 'utf8'));
const PORT = Number(process.env.PORT) || 8080;
const API_SECRET = process.env.API_SECRET || '';
const STRIPE_PK = process.env.STRIPE_PK === undefined ? 'pk_test_stand_in' : process.env.STRIPE_PK;
const customers = [];
const sessions = new Map();
const orders = [];

class Refused extends Error {
  constructor(message, status = 400) { super(message); this.status = status; }
}

const slug = (s) => String(s || '').toLowerCase().normalize('NFD').replace(/[\u0300-\u036f]/g, '').replace(/[^a-z0-9]+/g, ' ').trim();
const pad = (n) => String(n).padStart(2, '0');
const ymd = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const isoDay = (d) => ((d.getDay() + 6) % 7) + 1;
const activeToday = (activeDays) => !activeDays || activeDays.split(',').map(Number).includes(isoDay(new Date()));
const money = (n) => Math.round(n * 100) / 100;
const hash = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');

function catalogue() {
  return menu.products.map((p) => ({
    ...p,
    options: p.category_key === 'pizzas' ? menu.pizza_options : [],
    is_active_today: activeToday(p.active_days) ? 1 : 0,
  }));
}

function products(q) {
  let list = catalogue();
  const category = q.get('category') || 'pizzas';
  if (category !== 'all') list = list.filter((p) => p.category_key === category);
  const text = slug(q.get('q'));
  if (text) list = list.filter((p) => slug(`${p.name} ${p.description} ${p.ingredients}`).includes(text));
  if (q.get('pizza_base')) list = list.filter((p) => !p.pizza_base || p.pizza_base === q.get('pizza_base'));
  if (q.get('popular') === '1') list = list.filter((p) => p.popular);
  if (Number(q.get('limit')) > 0) list = list.slice(0, Number(q.get('limit')));
  return list;
}

// Every slot of the coming days within the opening hours, from now plus the lead time on, with the
// places left once the orders already taken in it are counted.
function pickupDays() {
  const o = menu.opening;
  const earliest = Date.now() + o.lead_minutes * 60000;
  const days = [];
  for (let ahead = 0; ahead < o.days_ahead; ahead++) {
    const day = new Date();
    day.setDate(day.getDate() + ahead);
    if (!o.days.includes(isoDay(day))) continue;
    const slots = [];
    for (const [from, to] of o.hours) {
      const [fh, fm] = from.split(':').map(Number);
      const [th, tm] = to.split(':').map(Number);
      for (let m = fh * 60 + fm; m <= th * 60 + tm; m += o.step_minutes) {
        const at = new Date(day.getFullYear(), day.getMonth(), day.getDate(), Math.floor(m / 60), m % 60);
        if (at.getTime() < earliest) continue;
        const time = `${pad(at.getHours())}:${pad(at.getMinutes())}`;
        const value = `dt:${ymd(at)} ${time}:00`;
        const remaining = o.capacity - orders.filter((x) => x.pickup_slot === value).length;
        const when = ahead === 0 ? 'Aujourd’hui' : ahead === 1 ? 'Demain' : ymd(at);
        slots.push({ date: ymd(at), time, value, label: `${when} ${time}`, available: remaining > 0 ? 1 : 0, capacity: o.capacity, remaining });
      }
    }
    days.push({ date: ymd(day), slots });
  }
  return days;
}

function promo(code) {
  if (!String(code || '').trim()) throw new Refused('Code promo manquant.');
  const found = menu.promo_codes.find((p) => p.code.toLowerCase() === String(code).trim().toLowerCase());
  if (!found) throw new Refused('Code promo inconnu ou expiré.', 404);
  return found;
}

function account(c) {
  return { customer: { id: c.id, name: c.name, phone: c.phone, email: c.email }, loyalty: { points: c.points }, orders: c.orders };
}

function openSession(c) {
  const token = crypto.randomBytes(24).toString('hex');
  sessions.set(token, c.id);
  return { token, ...account(c) };
}

const bearer = (req) => (req.headers.authorization || '').replace(/^Bearer\s+/i, '');

function sessionCustomer(req) {
  const c = customers.find((x) => x.id === sessions.get(bearer(req)));
  if (!c) throw new Refused('Session expirée : reconnecte-toi.', 401);
  return c;
}

function register(b) {
  const email = String(b.email || '').trim().toLowerCase();
  if (!b.name || !b.phone || !email || !b.password) throw new Refused('Nom, téléphone, e-mail et mot de passe sont requis.');
  if (b.password_confirm !== undefined && b.password_confirm !== b.password) throw new Refused('Les mots de passe ne correspondent pas.');
  if (customers.some((c) => c.email === email)) throw new Refused('Un compte existe déjà avec cet e-mail.', 409);
  const salt = crypto.randomBytes(8).toString('hex');
  const c = { id: customers.length + 1, name: String(b.name).trim(), phone: String(b.phone).trim(), email, salt, password: hash(b.password, salt), points: 0, orders: [] };
  customers.push(c);
  return openSession(c);
}

function login(b) {
  const email = String(b.email || '').trim().toLowerCase();
  if (!email || !b.password) throw new Refused('E-mail et mot de passe requis.');
  const c = customers.find((x) => x.email === email);
  if (!c || hash(b.password, c.salt) !== c.password) throw new Refused('E-mail ou mot de passe incorrect.', 401);
  return openSession(c);
}

// Prices each line from the catalogue, applies the promo code, takes a place in the slot and
// credits the customer's loyalty points (one point a euro).
function checkout(b) {
  if (!Array.isArray(b.items) || b.items.length === 0) throw new Refused('Le panier est vide.');
  if (!String(b.customer_name || '').trim() || !String(b.customer_phone || '').trim()) throw new Refused('Nom et téléphone requis.');
  const slot = pickupDays().flatMap((d) => d.slots).find((s) => s.value === b.pickup_slot);
  if (!slot) throw new Refused('Créneau de retrait inconnu ou passé.');
  if (slot.remaining <= 0) throw new Refused('Ce créneau est complet, choisis-en un autre.', 409);
  const all = catalogue();
  let total = 0;
  for (const item of b.items) {
    const p = all.find((x) => x.id === Number(item.product_id || item.id));
    if (!p) throw new Refused(`Produit inconnu : ${item.name || item.product_id}.`);
    if (p.is_available === 0 || !p.is_active_today) throw new Refused(`${p.name} n’est pas disponible aujourd’hui.`);
    let unit = p.base_price !== undefined ? p.base_price : p.price;
    for (const id of Object.keys(item.options || {})) {
      const option = p.options.find((o) => String(o.id) === id);
      if (!option) throw new Refused(`Option inconnue pour ${p.name}.`);
      unit += option.price;
    }
    total += unit * Math.max(1, Number(item.quantity || item.qty) || 1);
  }
  if (b.promo_code) total *= 1 - promo(b.promo_code).discount_percent / 100;
  total = money(total);
  const now = new Date();
  const order = {
    order_number: `BF-${ymd(now).replace(/-/g, '')}-${pad(orders.length + 1)}`,
    total,
    created_at: `${ymd(now)} ${pad(now.getHours())}:${pad(now.getMinutes())}`,
    status: STRIPE_PK ? 'paiement en cours' : 'à payer au retrait',
    pickup_slot: slot.value,
  };
  orders.push(order);
  const c = customers.find((x) => x.id === Number(b.customer_id));
  if (c) {
    c.points += Math.floor(total);
    c.orders.unshift({ order_number: order.order_number, total, created_at: order.created_at, status: order.status });
  }
  const secret = STRIPE_PK ? `pi_${crypto.randomBytes(8).toString('hex')}_secret_${crypto.randomBytes(8).toString('hex')}` : '';
  return { order_number: order.order_number, total, created_at: order.created_at, payment: { method: STRIPE_PK ? 'stripe' : 'pickup', client_secret: secret } };
}

const routes = {
  'GET /api/mobile-config.php': (req) => {
    if (API_SECRET && req.headers['x-api-secret'] !== API_SECRET) throw new Refused('Secret API invalide.', 403);
    return { data: { payments: { stripe: { publishable_key: STRIPE_PK } } } };
  },
  'GET /api/categories.php': () => ({ data: menu.categories }),
  'GET /api/products.php': (req, q) => ({ data: products(q) }),
  'POST /api/customer-register.php': (req, q, b) => ({ data: register(b) }),
  'POST /api/customer-login.php': (req, q, b) => ({ data: login(b) }),
  'GET /api/customer-profile.php': (req) => ({ data: account(sessionCustomer(req)) }),
  'POST /api/customer-logout.php': (req) => {
    sessions.delete(bearer(req));
    return {};
  },
  'GET /api/formules-panier-debug.json': () => ({
    active_formula_promotions: menu.formula_promotions.map((r) => ({ ...r, is_active_today: activeToday(r.active_days) })),
  }),
  'GET /api/pickup-slots.php': () => ({ data: { days: pickupDays() } }),
  'GET /api/promo-check.php': (req, q) => {
    const p = promo(q.get('code'));
    return { data: { code: p.code, label: p.label, discount_percent: p.discount_percent } };
  },
  'GET /api/android-checkout-health.php': () => ({ version: '109', data: { schema: { ready: true } } }),
  'POST /api/android-checkout.php': (req, q, b) => ({ data: checkout(b) }),
};

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type });
  res.end(body);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const image = /^\/images\/([a-z0-9_-]+\.png)$/.exec(url.pathname);
    if (req.method === 'GET' && image && fs.existsSync(path.join(__dirname, 'images', image[1]))) {
      send(res, 200, 'image/png', fs.readFileSync(path.join(__dirname, 'images', image[1])));
      return;
    }
    const route = routes[`${req.method} ${url.pathname}`];
    try {
      if (!route) throw new Refused('Route inconnue.', 404);
      const body = raw ? JSON.parse(raw) : {};
      send(res, 200, 'application/json; charset=utf-8', JSON.stringify({ success: true, ...route(req, url.searchParams, body) }));
    } catch (e) {
      const status = e instanceof Refused ? e.status : e instanceof SyntaxError ? 400 : 500;
      send(res, status, 'application/json; charset=utf-8', JSON.stringify({ success: false, error: e.message }));
    }
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`stand-in API on http://127.0.0.1:${PORT}`));
