// Script proprio do app, avaliado depois de AppBridge.INJECT_JS em cada pagina do site:
// marca a pagina como aberta dentro do app.
document.documentElement.classList.add('gl-app');
