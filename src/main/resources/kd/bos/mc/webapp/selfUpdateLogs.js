(function () {
    function $(id) { return document.getElementById(id); }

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

    var updateId = new URLSearchParams(location.search).get('updateId');
    $('updateId').textContent = updateId;
    var steps = ['APPSTORE_UPDATE', 'STATIC_RESOURCE', 'DATACENTER_UPDATE'];

    call('showLogs', {updateId: updateId}).then(function (logs) {
        logs.forEach(function (log, i) {
            var h = document.createElement('h2');
            h.textContent = steps[i];
            var pre = document.createElement('pre');
            pre.textContent = log.join('\n');
            $('segments').appendChild(h);
            $('segments').appendChild(pre);
        });
        return call('showDms', {updateId: updateId});
    }).then(function (dms) {
        dms.forEach(function (dm) {
            var li = document.createElement('li');
            li.textContent = dm.name || dm.id;
            li.onclick = function () {
                call('showDmLog', {updateId: updateId, id: dm.id, taskId: dm.taskId}).then(function (text) {
                    $('dmLog').textContent = text;
                }).catch(fail);
            };
            $('dms').appendChild(li);
        });
    }).catch(fail);
})();
