// Served inline by the TV (LocalServer). The QR code carries the session id after '#', which
// never reaches the server; without it the user types the code shown on the TV.
(function () {
  function $(id) { return document.getElementById(id); }
  var sid = location.hash.slice(1);
  if (!/^[0-9a-f]{32}$/.test(sid)) {
    sid = "";
    $("codeRow").style.display = "block";
  }

  // 16 random hex characters; marks one submit so a retried POST starts nothing new.
  function rid() {
    var bytes = new Uint8Array(8);
    crypto.getRandomValues(bytes);
    var s = "";
    for (var i = 0; i < bytes.length; i++) s += (bytes[i] + 256).toString(16).slice(1);
    return s;
  }

  function show(text, cls) {
    var status = $("status");
    status.textContent = text;
    status.className = cls || "";
  }

  function post(path, obj) {
    return fetch(path, {
      method: "POST",
      headers: { "Content-Type": "application/json" },
      body: JSON.stringify(obj),
      cache: "no-store"
    }).then(function (r) {
      return r.json().catch(function () { return {}; }).then(function (j) { return { status: r.status, body: j }; });
    });
  }

  // Returns the typed code, or null (after saying why) when it is needed and not valid.
  function code() {
    if (sid) return "";
    var c = $("code").value.trim().toUpperCase().replace(/[\s-]/g, "");
    if (!/^[A-HJKMNP-Z2-9]{8}$/.test(c)) {
      show("Enter the 8-character code shown on the TV.", "bad");
      return null;
    }
    return c;
  }

  function refused(res) {
    if (res.status === 401) show("Wrong code, " + res.body.left + " tries left.", "bad");
    else if (res.status === 410) show("This page has expired. Scan the new QR code on the TV.", "bad");
    else if (res.status === 429) show("Too many tries. Slow down and try again in a few seconds.", "bad");
    else if (res.status === 400 && res.body.error === "key") show("That does not look like a Gemini API key.", "bad");
    else show("The TV refused the request (" + res.status + ").", "bad");
  }

  function reason(error) {
    if (error === "quota") return "The Gemini quota for this key is used up.";
    if (error === "invalid_key") return "The Gemini API key is not valid.";
    return "The TV could not reach the translation service.";
  }

  // Reads the key test's state every second until it passes or fails.
  function poll(tries) {
    fetch("/api/status", { cache: "no-store" }).then(function (r) { return r.json(); }).then(function (s) {
      if (s.phase === "OK") {
        show("The key works and has been saved. The TV is ready.", "ok");
        $("keyButton").disabled = false;
      } else if (s.phase === "FAILED") {
        show("Key test failed: " + reason(s.error), "bad");
        $("keyButton").disabled = false;
      } else if (tries > 0) {
        setTimeout(function () { poll(tries - 1); }, 1000);
      } else {
        show("No answer from the TV.", "bad");
        $("keyButton").disabled = false;
      }
    }).catch(function () {
      if (tries > 0) setTimeout(function () { poll(tries - 1); }, 1000);
      else { show("Lost the connection to the TV.", "bad"); $("keyButton").disabled = false; }
    });
  }

  $("keyForm").addEventListener("submit", function (e) {
    e.preventDefault();
    var c = code();
    if (c === null) return;
    var key = $("key").value.trim();
    if (!key) { show("Enter a key first.", "bad"); return; }
    $("keyButton").disabled = true;
    show("Sending…");
    post("/api/key", { sid: sid, code: c, key: key, rid: rid() }).then(function (res) {
      if (res.status === 202) {
        show("Testing the key…");
        setTimeout(function () { poll(30); }, 1000);
      } else {
        refused(res);
        $("keyButton").disabled = false;
      }
    }).catch(function () {
      show("Could not reach the TV. Is the phone on the same network?", "bad");
      $("keyButton").disabled = false;
    });
  });

  $("licenseForm").addEventListener("submit", function (e) {
    e.preventDefault();
    var c = code();
    if (c === null) return;
    var license = $("license").value.trim();
    if (!license) { show("Enter a licence key first.", "bad"); return; }
    $("licenseButton").disabled = true;
    show("Activating…");
    post("/api/license", { sid: sid, code: c, license: license, rid: rid() }).then(function (res) {
      if (res.status === 200) show(res.body.message, res.body.ok ? "ok" : "bad");
      else if (res.status === 504) show("The licence server did not answer.", "bad");
      else refused(res);
      $("licenseButton").disabled = false;
    }).catch(function () {
      show("Could not reach the TV. Is the phone on the same network?", "bad");
      $("licenseButton").disabled = false;
    });
  });
})();
