#!/usr/bin/env python3
"""Stand-in for the designated-driver service's server, which can't be had.

Answers the calls that the driver app makes (form posts to /….json, JSON back), with the app's own
field names, from state held in memory; the price table and the fare rule come from prices.json
beside this file. Usage: server.py [port] (default 8088, where AppInfo.baseUrl points).
"""
import email.parser
import email.policy
import json
import math
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "prices.json"), encoding="utf-8") as f:
    DATA = json.load(f)

ONLINE_SECONDS = 30
lock = threading.Lock()
drivers = {}  # phone -> driver
orders = []   # every order, oldest first


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S.0")


def driver_by_id(driver_id):
    return next((d for d in drivers.values() if str(d["id"]) == driver_id), None)


def order_by_id(order_id):
    return next((o for o in orders if str(o["orderId"]) == order_id), None)


def price_now():
    clock = time.strftime("%H:%M:%S")
    for row in DATA["priceList"]:
        start, end = row["startTime"], row["endTime"]
        if start <= clock < end or (start > end and (clock >= start or clock < end)):
            return row["basicPrice"]
    return 0


def fee(start_price, total_km):
    rule = DATA["fare"]
    extra = max(0, total_km - rule["includedKM"])
    return start_price + math.ceil(extra / rule["extraKM"]) * rule["extraPrice"]


def applyer_insert(form):
    phone = form.get("telenum", "")
    if "photo" in form:
        if phone not in drivers:
            return {"state": "unknown"}
        drivers[phone]["photo"] = form["photo"]
        return {"state": "okay"}
    if phone in drivers:
        return {"state": "exists"}
    drivers[phone] = {"id": len(drivers) + 1, "name": form.get("name", ""), "passwd": form.get("passwd", ""),
                      "device": None, "status": None, "seen": 0, "point": None, "photo": None}
    return {"state": "okay"}


def user_login(form):
    driver = drivers.get(form.get("userName", ""))
    if driver is None or driver["passwd"] != form.get("password", ""):
        return {"passLogin": "false", "driverId": ""}
    online = driver["status"] not in (None, "offJob") and time.time() - driver["seen"] < ONLINE_SECONDS
    driver["device"] = None
    reply = {"passLogin": "true", "driverId": str(driver["id"]), "onLine": "onLine" if online else "offLine",
             "hasOrder": "no"}
    order = next((o for o in reversed(orders)
                  if o["driverId"] == driver["id"] and o["status"] in ("created", "driving")), None)
    if order:
        reply["hasOrder"] = "yes"
        reply["order"] = {k: str(order[k]) for k in ("orderId", "status", "startPrice", "startKM", "startPlace",
                                                     "startTime", "callInTime")}
        reply["order"]["custormerMobile"] = order["customerMobile"]
    return reply


def driver_update(form):
    driver = driver_by_id(form.get("driverId", ""))
    if driver is None:
        return {"success": "false"}
    device = form.get("deviceID", "")
    if driver["device"] is None:
        driver["device"] = device
    elif driver["device"] != device:
        return {"success": "kickoff"}
    driver["status"] = form.get("status", "")
    driver["point"] = (form.get("pointX", ""), form.get("pointY", ""))
    driver["seen"] = time.time()
    return {"success": "true"}


def order_create(form):
    driver = driver_by_id(form.get("driverId", ""))
    if driver is None:
        return {"orderId": "-1"}
    call_in = form.get("callInTime", "")
    order = {"orderId": len(orders) + 1, "driverId": driver["id"], "status": "created",
             "customerMobile": form.get("customerMobile", ""),
             "callInTime": call_in + ":00.0" if len(call_in) == 16 else call_in,
             "createTime": now(), "lastUpdateTime": now(), "startPrice": "", "startKM": "", "startPlace": "",
             "startTime": "", "endPlace": "", "endKM": "", "totalKM": "", "totalFee": "", "cancelReson": ""}
    orders.append(order)
    return {"orderId": str(order["orderId"])}


def order_begin(form):
    order = order_by_id(form.get("orderId", ""))
    if order is None:
        return {"startTime": "", "startPrice": "0"}
    order.update(status="driving", startPlace=form.get("startPlace", ""), startKM=form.get("startKM", ""),
                 startTime=now(), lastUpdateTime=now(), startPrice=price_now())
    return {"startTime": order["startTime"], "startPrice": str(order["startPrice"])}


def order_end(form):
    order = order_by_id(form.get("orderId", ""))
    try:
        total_km = int(form.get("endKM", "")) - int(order["startKM"])
    except (TypeError, ValueError):
        return {"totalKM": "", "totalFee": ""}
    order.update(status="success", endPlace=form.get("endPlace", ""), endKM=form.get("endKM", ""),
                 totalKM=total_km, totalFee=fee(int(order["startPrice"]), total_km), lastUpdateTime=now())
    return {"totalKM": str(order["totalKM"]), "totalFee": str(order["totalFee"])}


def order_cancel(form):
    order = order_by_id(form.get("orderId", ""))
    if order is None or order["status"] != "created":
        return {"success": "false"}
    order.update(status="cancel", cancelReson=form.get("cancelReson", ""), lastUpdateTime=now())
    return {"success": "true"}


def order_query(form):
    driver = driver_by_id(form.get("driverId", ""))
    mine = [o for o in reversed(orders) if driver and o["driverId"] == driver["id"]]
    start, size = int(form.get("start", "0") or 0), int(form.get("size", "10") or 10)
    return {"orderList": [{k: str(o[k]) for k in ("status", "createTime", "lastUpdateTime", "totalFee",
                                                  "startPlace", "endPlace")} for o in mine[start:start + size]]}


def price_query(form):
    return {"priceList": DATA["priceList"]}


ROUTES = {
    "/applyer/insert.json": applyer_insert,
    "/user/login.json": user_login,
    "/driver/update.json": driver_update,
    "/order/create.json": order_create,
    "/order/updateForDriveBegin.json": order_begin,
    "/order/updateForDriveEnd.json": order_end,
    "/order/updateForDriveCancel.json": order_cancel,
    "/order/queryForDriver.json": order_query,
    "/price/queryAll.json": price_query,
}


def read_form(content_type, body):
    if content_type.startswith("multipart/form-data"):
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
        form = {}
        for part in message.iter_parts():
            name = part.get_param("name", header="content-disposition")
            payload = part.get_payload(decode=True)
            form[name] = payload if part.get_filename() else payload.decode("utf-8", "replace")
        return form
    return {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path.split("?")[0])
        if route is None:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with lock:
            reply = json.dumps(route(read_form(self.headers.get("Content-Type", ""), body))).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
    print("stand-in server on port %d" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
