// Stand-in for the analysis server's script: talks to the view through the bridge that the view injects.
let project = '';

window.addEventListener('message', event => {
    if (event.data && event.data.command === 'loadProject') {
        project = event.data.path;
        document.getElementById('path').textContent = project;
    }
});

// The view injects window.sendToVsCode once the page has loaded.
(function announce() {
    if (typeof window.sendToVsCode === 'function') {
        sendToVsCode('webviewReady');
    } else {
        setTimeout(announce, 100);
    }
})();

fetch('/files').then(response => response.text()).then(text => text.split('\n').filter(Boolean).forEach(file => {
    const item = document.createElement('li'), line = document.createElement('input'), open = document.createElement('button');
    line.type = 'number';
    line.value = 1;
    open.textContent = 'Open';
    open.onclick = () => sendToVsCode('OPEN_FILE', file + '|' + line.value);
    item.append(file + ' line ', line, open);
    document.getElementById('files').append(item);
}));

document.getElementById('run').onclick = () =>
    window.parent.postMessage({ command: 'RUN_ANALYSIS', payload: project }, '*');
