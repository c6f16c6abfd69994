(function () {
    function $(id) { return document.getElementById(id); }

    // mdbSetting.do answers {errorcode, data, description}; data is a JSON text or a plain text.
    function call(type, params) {
        var query = 'type=' + type;
        for (var k in params || {}) {
            query += '&' + k + '=' + encodeURIComponent(params[k]);
        }
        return fetch('mdbSetting.do?' + query).then(function (r) { return r.json(); }).then(function (res) {
            if (res.errorcode !== '100') {
                throw new Error(res.description);
            }
            try { return JSON.parse(res.data); } catch (e) { return res.data; }
        });
    }

    function fail(e) { $('message').textContent = e.message; }

    function list(id, items) {
        $(id).innerHTML = '';
        items.forEach(function (text) {
            var li = document.createElement('li');
            li.textContent = text;
            $(id).appendChild(li);
        });
    }

    var updateId = null;

    function follow() {
        call('showStatus', {updateId: updateId}).then(function (s) {
            $('status').textContent = s.status;
            $('status').className = s.status;
            $('step').textContent = s.processCode || '-';
            if (s.status === 'RUNNING') {
                setTimeout(follow, 1000);
            } else {
                $('stop').disabled = true;
            }
        }).catch(fail);
    }

    function started(id) {
        updateId = id;
        $('updateId').textContent = id;
        $('start').disabled = true;
        $('stop').disabled = false;
        $('logs').href = '?selfUpdateLogs=true&updateId=' + id;
        $('logs').style.display = '';
        follow();
    }

    call('showPatchInfo').then(function (patch) {
        list('patch', (patch.products || []).map(function (p) { return p.productNumber + ' ' + p.productVersion; }));
        return call('showValidation');
    }).then(function (v) {
        list('validation', v.data);
        return call('isRunning').then(function (running) {
            if (running === true || running === 'true') {
                return call('showExecution').then(function (r) { started(r.updateId); });
            }
            $('start').disabled = !v.success;
        });
    }).catch(fail);

    $('start').onclick = function () {
        call('showExecution').then(function (r) { started(r.updateId); }).catch(fail);
    };
    $('stop').onclick = function () {
        call('stopExecution', {updateId: updateId}).catch(fail);
    };
})();
